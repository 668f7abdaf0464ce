/*
 * Shared fields of SMS and MMS backups, and identity based on messageId together with the parent
 * class's own equality.
 */
package com.elnebex.android.client.backup.smsmms.data;

import com.elnebex.android.client.data.AbstractFileItemInfo;

/**
 * Common data of SMS and MMS messages that are backed up as files.
 */
public abstract class TextMessage extends AbstractFileItemInfo {

	public long messageId;
	public String address;
	public String body;
	public long timestamp;
	public long threadId;
	/**
	 * Only MmsMessage fills this, from its provider's msg_box column.
	 */
	public int msg_box;
	/**
	 * True when the inbox query found the message, false when the sent-box query was used.
	 */
	public boolean isInbox;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// instanceof lets an SmsMessage and an MmsMessage with the same messageId compare equal if
		// super.equals also agrees.
		if (!(o instanceof TextMessage)) return false;
		if (!super.equals(o)) return false;

		TextMessage that = (TextMessage) o;

		return messageId == that.messageId;

	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Combines the parent hash with the 64-bit messageId folded into an int, using the usual
		// multiplier 31.
		result = 31 * result + (int) (messageId ^ (messageId >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "TextMessage{" +
				"messageId=" + messageId +
				", address='" + address + '\'' +
				", body='" + body + '\'' +
				", timestamp=" + timestamp +
				", threadId=" + threadId +
				", msg_box=" + msg_box +
				", isInbox=" + isInbox +
				'}';
	}
}
