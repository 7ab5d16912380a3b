/*
 * Deletes one message from a conversation stored in Realm, together with its media parts and its
 * local attachment. Each part's files on disk go too, unless another part shares the same local
 * path. It then submits the newest message whose type is not 1, with the unread count, to
 * TaskHolder. Because it deletes Realm objects, callers must run it inside a write transaction, as
 * ChatManager does.
 */
package com.cylevel.youchat.chat.session;

import android.text.TextUtils;

import com.cylevel.youchat.message.ChatMessage;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.MessagePart;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public class ChatRemover {

	private ChatMessage findLastActive(OrderedRealmCollection<ChatMessage> messages) {
		if (messages.isEmpty()) {
			return null;
		}
		// Walks backward from the end and returns the first message whose type is not 1. For types
		// [0, 2, 1, 1] it returns the one with type 2, and it returns null when all are type 1.
		final ListIterator<ChatMessage> iterator = messages.listIterator(messages.size());
		while (iterator.hasPrevious()) {
			final ChatMessage chatMessage = iterator.previous();
			if (chatMessage.getType() != 1) {
				return chatMessage;
			}
		}
		return null;
	}

	private void removeFiles(MessagePart filePart) {
		String localPath = filePart.getLocalPath();
		// The description field is treated as the path of a preview file.
		String previewPath = filePart.getDescription();
		ArrayList<Object> removedFiles = new ArrayList<>();
		if (!StringUtils.isEmpty(localPath)) {
			FileUtils.deleteFileSafely(localPath);
			removedFiles.add(localPath);
		}
		if (!StringUtils.isEmpty(previewPath)) {
			FileUtils.deleteFileSafely(previewPath);
			removedFiles.add(previewPath);
		}
	}

	private void removeAttachment(Realm realm, MessagePart filePart) {
		if (filePart == null) {
			return;
		}
		// Must run before deleteFromRealm, since deleting the part first would drop it from the
		// count.
		if (!isSharedFile(realm, filePart)) {
			removeFiles(filePart);
		}
		filePart.deleteFromRealm();

	}

	private boolean isSharedFile(Realm realm, MessagePart messagePart) {
		boolean isShared = false;
		if (messagePart != null && !TextUtils.isEmpty(messagePart.getLocalPath())) {
			RealmQuery<MessagePart> query = realm.where(MessagePart.class);
			query.equalTo("localPath", messagePart.getLocalPath());
			long count = query.count();
			// The part itself is still stored and counted, so only a count above 1 means another
			// part uses the same path. For two parts sharing a path the count is 2, and the files
			// are kept.
			isShared = count > 1;
		}
		return isShared;
	}

	public String findArchiveId(Realm realm, String uid) {
		RealmQuery<ChatMessage> query = realm.where(ChatMessage.class);
		query.equalTo("uid", uid);
		ChatMessage message = query.findFirst();
		if (message == null) {
			return null;
		}
		// The message body is what is returned as the archive id.
		return message.getBody();
	}

	public void deleteMessage(Realm realm, String chatId, String uid) {
		RealmQuery<Conversation> conversationQuery = realm.where(Conversation.class);
		conversationQuery.equalTo("chatId", chatId);
		final Conversation conversation = conversationQuery.findFirst();
		if (conversation == null) {
			return;
		}
		final ChatMessage chatMessage = conversation.getMessages().where().equalTo("uid", uid).findFirst();
		if (chatMessage == null) {
			return;
		}
		if (!chatMessage.getMediaItems().isEmpty()) {
			final Iterator<MessagePart> iterator = chatMessage.getMediaItems().iterator();
			while (iterator.hasNext()) {
				final MessagePart filePart = iterator.next();
				iterator.remove();
				removeAttachment(realm, filePart);
			}
		}
		if (chatMessage.getLocalAttachment() != null) {
			chatMessage.getLocalAttachment().deleteFromRealm();
		}
		conversation.getMessages().remove(chatMessage);
		chatMessage.deleteFromRealm();

		// Computed after the removal so the deleted message cannot be chosen; null when nothing
		// remains.
		ChatMessage newLast = findLastActive(conversation.getMessages());
		com.cylevel.youchat.data.chat.ChatMessage data = newLast != null ? com.cylevel.youchat.data.chat.ChatMessage.loadFromRealm(newLast) : null;

		TaskHolder.getInstance().submit(chatId, data, conversation.getUnreadCount());
	}
}
