package javax.wireless.messaging;

/**
 * Stand-in for the wireless messaging API, which no registry serves: the message type that
 * MessageConnection hands out. Part of the billing stand-in (see MessageConnection).
 */
public interface Message {
}
