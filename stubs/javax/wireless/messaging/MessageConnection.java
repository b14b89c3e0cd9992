package javax.wireless.messaging;

import java.io.IOException;

/**
 * Stand-in for JSR-120 (WMA) javax.wireless.messaging.MessageConnection: only what the program
 * calls (close comes from javax.microedition.io.Connection).
 */
public interface MessageConnection extends javax.microedition.io.Connection {

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
