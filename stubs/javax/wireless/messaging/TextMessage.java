package javax.wireless.messaging;

/**
 * Stand-in for JSR-120 (WMA) javax.wireless.messaging.TextMessage: only what the program calls.
 */
public interface TextMessage extends Message {

    void setPayloadText(String data);
}
