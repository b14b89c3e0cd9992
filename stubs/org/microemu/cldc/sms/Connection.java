package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's SMS service: MicroEmulator's Connector opens a "sms:" URL through
 * org.microemu.cldc.sms.Connection. A message to a plain number (sms://NUMBER) is delivered by
 * appending the line NUMBER, tab, payload (UTF-8) to outbox.txt in the folder that the system
 * property sms.outbox names; one with no number is refused. A message to a service port
 * (sms://NUMBER:PORT) is a premium message: it fails with an IOException while unpaid, and only a
 * test's own setPaid(true) pays it.
 */
public class Connection implements ConnectionImplementation, MessageConnection {

    private static boolean paid = false;

    private String address;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection c = new Connection();
        c.address = name.substring("sms://".length());
        return c;
    }

    /**
     * The type is ignored and a text message is always returned, unlike WMA, which gives a binary
     * message for "binary" and throws on other types.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        int port = address.indexOf(':');
        if (port >= 0 && !paid) {
            throw new IOException("premium message not paid: " + address);
        }
        String number = port >= 0 ? address.substring(0, port) : address;
        if (number.length() == 0) {
            throw new IOException("no recipient");
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(new File(System.getProperty("sms.outbox"), "outbox.txt"), true), "UTF-8");
        try {
            out.write(number + "\t" + ((Text) msg).payload + "\n");
        } finally {
            out.close();
        }
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String payload;

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
