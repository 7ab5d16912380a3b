/*
 * Callback contract through which a ChatSession pushes incoming events into storage and the UI.
 * ChatRepository.setSession hands the repository itself to the session as this listener. Each call
 * here therefore runs the same-named ChatRepository method.
 */
package com.cylevel.youchat.chat;

import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.dto.MessageSnapshot;

/**
 * Messaging events reported by the chat session to the repository.
 */
interface ChatEventListener {
    void storeMessage(ChatMessage message, boolean self);

    void enqueueMessage(MessageSnapshot message);

    void setPresence(String recipientId, long delayedTime);

    void updateDeliveryState(String recipientId, long deliveredTime);

    void renameChat(String recipientId, String title);

    void setLastMessageTime(String recipientId, long timestamp);

    void updateMessageId(ChatMessage message);

    void showTypingIndicator(String chatid, String jid);

    void sendFriendRequest(String threadId, String jid);
}
