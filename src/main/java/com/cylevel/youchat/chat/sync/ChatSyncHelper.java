package com.cylevel.youchat.chat.sync;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.ChatRoom;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.HiddenChatMessage;
import com.cylevel.youchat.dto.ServiceHolder;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.util.AppPreferences;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The chat-realm side of the history sync, run inside the sync's transactions. A one-to-one room
 * is named by its chat id; its synced messages are stored in that chat's conversation, and the
 * hidden markers among them apply to the messages they name: status 3 delivered, 4 displayed, 8
 * deleted. Group rooms are left to the group repository.
 */
public class ChatSyncHelper {

    private static final int STATUS_DELETED = 8;

    public void syncChatMessages(Realm realm, ChatRoom room, TreeSet<ChatMessage> messages, String selfJid) {
        if (messages == null || isGroup(room)) {
            return;
        }
        for (ChatMessage message : messages) {
            if (message instanceof HiddenChatMessage) {
                applyMarker(realm, message);
            } else {
                save(realm, message, selfJid);
            }
        }
    }

    /**
     * A later page of the sync: stored the same way.
     */
    public void appendChatMessages(Realm realm, ChatRoom room, TreeSet<ChatMessage> messages, String selfJid) {
        syncChatMessages(realm, room, messages, selfJid);
    }

    /**
     * A room listed without new messages: a stored group keeps its title up to date.
     */
    public void updateChat(Realm realm, ChatRoom room) {
        Conversation conversation = findConversation(realm, room.getName());
        if (conversation != null && isGroup(room) && room.getId() != null && !room.getId().isEmpty()) {
            conversation.setSubject(room.getId());
        }
    }

    /**
     * Marks a chat whose whole history is now stored.
     */
    public void setChatFlag(Realm realm, String chatId, boolean flag) {
        Conversation conversation = findConversation(realm, chatId);
        if (conversation != null) {
            conversation.setArchived(flag);
        }
    }

    /**
     * The stored messages this user sent that the other party has not yet confirmed (status below
     * 3), archived between since and latest (either bound may be null).
     */
    public List<ChatMessage> getOutgoingMessages(Realm realm, String senderJid, Long since, Long latest) {
        List<ChatMessage> result = new ArrayList<>();
        for (com.cylevel.youchat.message.ChatMessage stored : realm.where(com.cylevel.youchat.message.ChatMessage.class)
                .equalTo("from", senderJid).lessThan("status", 3).findAll()) {
            long archived = stored.getTimestampMillis();
            if ((since != null && archived < since) || (latest != null && archived > latest)) {
                continue;
            }
            ChatMessage message = ServiceLocator.getMessageMapper().toMessage(stored);
            if (message != null) {
                result.add(message);
            }
        }
        return result;
    }

    public void markDelivered(Realm realm, List<ChatMessage> messages) {
        for (ChatMessage message : messages) {
            com.cylevel.youchat.message.ChatMessage stored = findMessage(realm, message.getId().toString());
            if (stored != null && stored.getStatus() < 3) {
                stored.setStatus(3);
            }
        }
    }

    public long getUnreadCount(Realm realm, String chatId) {
        Conversation conversation = findConversation(realm, chatId);
        return conversation == null ? 0 : conversation.getUnreadCount();
    }

    /**
     * True when the chat is muted, so its synced messages raise no notification.
     */
    public boolean isMemberRestricted(Realm realm, String chatId, UUID messageId) {
        Conversation conversation = findConversation(realm, chatId);
        return conversation != null && conversation.isMuted();
    }

    private static boolean isGroup(ChatRoom room) {
        return room.getName() != null && room.getName().endsWith("conference.youchat");
    }

    private static Conversation findConversation(Realm realm, String chatId) {
        return realm.where(Conversation.class).equalTo("chatId", chatId).findFirst();
    }

    private static com.cylevel.youchat.message.ChatMessage findMessage(Realm realm, String messageId) {
        return realm.where(com.cylevel.youchat.message.ChatMessage.class).equalTo("uid", messageId).findFirst();
    }

    private static void applyMarker(Realm realm, ChatMessage marker) {
        com.cylevel.youchat.message.ChatMessage stored = findMessage(realm, marker.getId().toString());
        if (stored == null) {
            return;
        }
        if (marker.getStatus() == STATUS_DELETED) {
            if (stored.getMediaItems() != null) {
                stored.getMediaItems().deleteAllFromRealm();
            }
            stored.deleteFromRealm();
        } else if (marker.getStatus() > stored.getStatus()) {
            stored.setStatus(marker.getStatus());
        }
    }

    /**
     * Stores one synced message in its chat's conversation, merging it into a stored copy. A new
     * message from the other party counts as unread.
     */
    private static void save(Realm realm, ChatMessage message, String selfJid) {
        com.cylevel.youchat.message.ChatMessage row = com.cylevel.youchat.message.ChatMessage.fromDomain(message);
        com.cylevel.youchat.message.ChatMessage existing = findMessage(realm, row.getMessageId());
        if (existing != null) {
            existing.copyFrom(row);
            return;
        }
        Conversation conversation = findConversation(realm, message.getThreadId());
        if (conversation == null) {
            Conversation created = Conversation.fromData(message, selfJid == null ? AppPreferences.getInstance().getUserKey() : selfJid);
            created.setRoomName(created.getStatus());
            created.setMessages(new RealmList<com.cylevel.youchat.message.ChatMessage>());
            conversation = realm.copyToRealm(created);
        }
        conversation.getMessages().add(realm.copyToRealm(row));
        // A timed message's deletion is scheduled again once it is stored: the page's parse
        // scheduled it before, and one already due runs at once, finding nothing yet.
        String partner = message.getSender().equals(selfJid) ? message.getRecipient() : message.getSender();
        ServiceHolder.getDeleteScheduler().schedule(ServiceHolder.getExpiredMessageWorker().createSnapshot(
                row.getMessageId(), partner, message.getDate().getTime(), message.getLifetime()), null);
        if (conversation.getLastActivity() == null || message.getDate().after(conversation.getLastActivity())) {
            conversation.setLastActivity(message.getDate());
            conversation.setLastMessageTime(message.getDate());
        }
        if (!message.getSender().equals(selfJid)) {
            conversation.setUnreadCount(conversation.getUnreadCount() + 1);
        }
    }
}
