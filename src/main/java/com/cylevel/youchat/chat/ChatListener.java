package com.cylevel.youchat.chat;

import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.dto.MessageSnapshot;

import java.util.Map;
import java.util.Set;

/**
 * Receives message events for one chat. The presenter calls onMessageRemoved with the id string
 * after a successful delete.
 */
public interface ChatListener {

    String getChatId();

    String getJid();

    void onMessageSent(final ChatMessage message);

    void onMessageUpdated(ChatMessage message);

    void onMessageDeleted(ChatMessage message);

    void onSnapshot(MessageSnapshot snapshot);

    void onMessageRemoved(String mid);

    void onProgress(final String messageId, final int progress);

    void onPartProgress(final String mediaGroupId, final int progress, final int part);

    void onMembersChanged(Map<ChatRoom, Set<ChatMessage>> unreadCounter);
}
