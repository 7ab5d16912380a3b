/*
 * Builds the outgoing message stanza for a delete request. The request's type picks the recipient
 * and message type, and a delete element is attached.
 */
package com.cylevel.youchat.chat.send;

import com.cylevel.youchat.api.client.stanza.extensions.ApiMessageHelper;
import com.cylevel.youchat.chat.delete.DeleteRequest;
import com.cylevel.youchat.chat.domain.delete.DeleteType;
import com.cylevel.youchat.chat.send.extensions.DeleteExtension;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;

public class MessageBuilder {

	public Message build(DeleteRequest deleteRequest) {
		Message message;
		switch (deleteRequest.getDeleteType()) {
			case GROUP:
				message = new Message(deleteRequest.getOwnerId(), Message.Type.groupchat);
				break;
			case PRIVATE_BOTH:
			case PRIVATE_MY:
				message = new Message(deleteRequest.getSendTo(), Message.Type.chat);
				break;

			default:
				message = new Message("", Message.Type.chat);
				break;
		}
		// The request's message id fills the extension's uid slot, the sender id its id slot and
		// the owner id its with slot.
		DeleteExtension extension = new DeleteExtension(deleteRequest.getMessageId(),
				deleteRequest.getSenderId(), deleteRequest.getOwnerId());
		message.addExtension(extension);
		ApiMessageHelper.prepare(message);
		if (DeleteType.PRIVATE_MY.equals(deleteRequest.getDeleteType())) {
			// Marks the stanza private for message carbons, so the server does not copy this
			// delete to the sender's other clients.
			CarbonExtension.Private.addTo(message);
		}
		return message;
	}

}
