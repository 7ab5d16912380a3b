package com.cylevel.youchat.chat;

import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.dto.MessageSnapshot;

import java.util.Map;
import java.util.Set;

/**
 * Receives message events for one chat. The repository calls forwardRequest with the id string
 * after a delete.
 */
public interface ChatListener {

    String getChatJid();

    String getOwnerJid();

    void saveMessage(final ChatMessage message);

    void sendMessage(ChatMessage message);

    void sendNotification(ChatMessage message);

    void forwardEvent(MessageSnapshot snapshot);

    void forwardRequest(String mid);

    void forwardUpdate(final String messageId, final int progress);

    void forwardRange(final String mediaGroupId, final int progress, final int part);

    void flush(Map<ChatRoom, Set<ChatMessage>> unreadCounter);
}
