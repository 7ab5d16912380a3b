/*
 * Holds a message's id, text and timestamp. The values are set only through the constructor or the
 * fromRecord factory, and the class has getters but no setters.
 */
package com.cylevel.youchat.dto;

import com.cylevel.youchat.message.Message2;

import java.util.Date;

public class MessageSnapshot {
	private String messageId;
	private String text;
	private Date timestamp;

	public MessageSnapshot(String messageId, String text, Date timestamp) {
		this.messageId = messageId;
		this.text = text;
		this.timestamp = timestamp;
	}

	public static MessageSnapshot fromRecord(Message2 o) {
		return new MessageSnapshot(o.getBodyText(), o.getSenderName(), o.getSentDate());
	}

	public String getText() {
		return this.text;
	}

	public Date getTimestamp() {
		return this.timestamp;
	}

	public String getMessageId() {
		return this.messageId;
	}
}
