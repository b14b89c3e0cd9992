package javax.wireless.messaging;

/**
 * Stand-in for JSR-120 (WMA) javax.wireless.messaging.Message, which no registry here serves:
 * only what the program calls.
 */
public interface Message {
}
