/*
 * Forwards chat events to a MessagePager, one pager call per ChatListener callback. Domain
 * ChatMessage objects are converted with com.cylevel.youchat.message.ChatMessage.fromDomain first.
 * sendMessage and sendNotification update an existing item, saveMessage adds one, forwardRequest
 * removes one, and flush resets the pager. The two jids are fixed at construction and only read
 * back.
 */
package com.cylevel.youchat.messages.paging;

import com.cylevel.youchat.chat.ChatListener;
import com.cylevel.youchat.chat.ChatRoom;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.dto.MessageSnapshot;

import java.util.Map;
import java.util.Set;

public class MessageFacade implements ChatListener {

    private MessagePager dispatcher;
    private String chatJid;
    private String ownerJid;

    /**
     * Private, so instances come only from create, which fills all three fields.
     */
    private MessageFacade() {
    }

    /**
     * The second argument is stored as chatJid and returned by getChatJid; the third is stored as
     * ownerJid and returned by getOwnerJid.
     */
    public static MessageFacade create(MessagePager listener, String localJid, String chatJid2) {
        MessageFacade item = new MessageFacade();

        item.dispatcher = listener;
        item.chatJid = localJid;
        item.ownerJid = chatJid2;

        return item;
    }

    @Override
    public String getChatJid() {
        return chatJid;
    }

    @Override
    public void sendMessage(ChatMessage message) {
        dispatcher.updateItem(com.cylevel.youchat.message.ChatMessage.fromDomain(message));
    }

    @Override
    public void forwardEvent(MessageSnapshot message) {
        dispatcher.onMessageChanged(message);
    }

    @Override
    public void forwardRequest(String messageId) {
        dispatcher.removeItem(messageId);
    }

    /**
     * Only this callback is synchronized, so progress updates pass to the pager one at a time per
     * facade.
     */
    @Override
    public synchronized void forwardUpdate(String messageId, int progress) {
        dispatcher.updateProgress(messageId, progress);
    }

    @Override
    public void forwardRange(String messageId, int start, int total) {
        dispatcher.updateProgressPart(messageId, start, total);
    }

    @Override
    public void flush(Map<ChatRoom, Set<ChatMessage>> openChats) {
        dispatcher.reset();
    }

    @Override
    public void sendNotification(ChatMessage chatMessage) {
        dispatcher.updateItem(com.cylevel.youchat.message.ChatMessage.fromDomain(chatMessage));
    }

    @Override
    public String getOwnerJid() {
        return ownerJid;
    }

    @Override
    public void saveMessage(ChatMessage message) {
        dispatcher.addItem(com.cylevel.youchat.message.ChatMessage.fromDomain(message));
    }

}
