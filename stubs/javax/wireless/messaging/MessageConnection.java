package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

/**
 * Billing stand-in: the SMS connection type the game buys further stages with, which no registry
 * serves; only the members the game calls (close comes from Connection). Nothing in the game or
 * here implements it: MicroEmulator's Connector has no handler for "sms://" and throws
 * ConnectionNotFoundException, so GameCanvas.sendSms returns false and a purchase never goes
 * through.
 */
public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
