package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test-only stand-in for the SMS billing: MicroEmulator's Connector finds a handler for "sms://"
 * by this class name. It refuses every purchase unless a test sets paid.
 */
public class Connection implements ClosedConnection, MessageConnection, TextMessage {
	public static volatile boolean paid;
	public static volatile int sent;
	public static String lastText;

	public javax.microedition.io.Connection open(String name) {
		return new Connection();
	}

	public Message newMessage(String type) {
		return this;
	}

	public void setPayloadText(String text) {
		lastText = text;
	}

	public void send(Message message) throws IOException {
		if (!paid) {
			throw new IOException("unpaid");
		}
		sent++;
	}

	public void close() {
	}
}
