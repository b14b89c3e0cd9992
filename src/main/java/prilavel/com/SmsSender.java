/*
 * Background thread that sends one text message with the given body over the wireless messaging
 * API, then hides the owner's wait dialog. The destination is the recipient selected in the
 * owner's list when the thread is created, or in server mode Settings.codeTable on a fixed port.
 * On failure in server mode the book's finalexit is called; otherwise the owner's sending flag and
 * chunk sender are cleared and the dialog is hidden.
 */
package prilavel.com;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender
        extends Thread {

    private MessageConnection connection;
    private String m_outbox;
    private String address;
    private final NoteScreen owner;

    public SmsSender(NoteScreen noteScreen, String s) {
        owner = noteScreen;
        connection = null;
        m_outbox = "";
        // The number is read at construction, so a later change of selection does not affect this
        // message.
        address = NoteScreen.getRecipients(owner).getNumber(NoteScreen.getRecipients(owner).getCurrentIndex());
        m_outbox = s;
    }

    public final void run() {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
            String url = new StringBuffer().append("sms://").append(address).toString();
            // Server mode replaces the address with Settings.codeTable and adds port 38535 to the
            // sms URL.
            if (NoteScreen.isServerMode(owner)) {
                address = Settings.codeTable;
                url = new StringBuffer().append("sms://").append(address).append(":").append(38535).toString();
            }
            // Connector.open with an sms URL yields a MessageConnection for sending.
            connection = (MessageConnection) Connector.open(url);
            TextMessage textmessage = (TextMessage) connection.newMessage("text");
            System.out.println(new StringBuffer().append(" byteMessage  ----------" + " : ").append(m_outbox).toString());
            textmessage.setPayloadText(m_outbox);
            connection.send(textmessage);
            connection.close();
            System.out.println("send ...");
            // The dialog is hidden here only after the send and close both succeed.
            NoteScreen.getWaitDialog(owner).hide();
        } catch (final Exception exception) {
            if (NoteScreen.isServerMode(owner)) {
                NoteScreen.getBook(owner).finalexit();
            } else {
                exception.printStackTrace();
                NoteScreen.setSending(owner, false);
                NoteScreen.getWaitDialog(owner).hide();
                NoteScreen.setChunkSender(owner, (ChunkSender) null);
            }
        }
    }
}
