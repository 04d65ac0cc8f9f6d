package javax.wireless.messaging;

/**
 * Stand-in for the wireless messaging API, which no registry serves: only the member the game
 * calls. Part of the billing stand-in (see MessageConnection).
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
