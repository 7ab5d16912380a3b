/*
 * Declares access to stored conversations: list items, check or read one by jid, remove it, and
 * set its unread count.
 */
package com.cylevel.youchat.chats.list;

import com.cylevel.youchat.message.Conversation;

import io.realm.Realm;

import java.util.List;

public interface ConversationRepository {

    List<ConversationItem> getItems();

    boolean hasConversation(Realm realm, String jid);

    Conversation findLastMessage(Realm realm, String jid);

    void removeByJid(String jid);

    void updateUnreadCount(String jid, int i);
}
