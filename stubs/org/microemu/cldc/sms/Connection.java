/*
 * Stand-in for the SMS billing service, not a real SMS connection. MicroEmulator opens
 * "sms://..." through this class, which is compiled ahead of microemu-jsr-120's own class of
 * this name (that one opens nothing). The service answers unpaid: send fails with an
 * IOException, so SmsSender reports STATUS_FAILED, unless a test calls setAccepting(true).
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private static boolean accepting;

	/** For tests only: makes the service accept (true) or refuse (false) the messages sent. */
	public static void setAccepting(boolean accept) {
		accepting = accept;
	}

	public javax.microedition.io.Connection open(String name) throws IOException {
		return this;
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public Message newMessage(String type, String address) {
		return newMessage(type);
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the billing stand-in receives nothing");
	}

	public void send(Message message) throws IOException {
		if (!accepting) {
			throw new IOException("billing refused: unpaid");
		}
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	static class Text implements TextMessage {
		private String address;
		private String payload;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
