package com.cylevel.youchat.chat.delete;

import com.cylevel.youchat.chat.domain.delete.DeleteType;
import com.cylevel.youchat.data.chat.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * One message to delete: its id and chat, how (DeleteType), who asks (owner), the archive id the
 * server knows it by (the sender id slot), and the urls of its media to delete with it. A private
 * delete's addressee is copied from its DeleteType when the request is made, as the next
 * privateFor call overwrites the shared constant's.
 */
public class DeleteRequest {
    private String messageId;
    private String chatId;
    private String senderId;
    private String ownerId;
    private DeleteType deleteType;
    private String sendTo;
    private List<String> recipients = new ArrayList<>();

    private DeleteRequest() {
    }

    public DeleteRequest(ChatMessage message, DeleteType deleteType) {
        this.messageId = message.getId().toString();
        this.chatId = message.getThreadId();
        this.deleteType = deleteType;
        this.sendTo = deleteType.getSendTo();
    }

    public String getMessageId() {
        return messageId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public DeleteType getDeleteType() {
        return deleteType;
    }

    public String getSendTo() {
        return sendTo;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(ArrayList<String> recipients) {
        this.recipients = recipients;
    }

    public static class Builder {
        private final DeleteRequest request = new DeleteRequest();

        public Builder withMessageId(String messageId) {
            request.messageId = messageId;
            return this;
        }

        public Builder withChatId(String chatId) {
            request.chatId = chatId;
            return this;
        }

        public Builder withSenderId(String senderId) {
            request.senderId = senderId;
            return this;
        }

        public Builder withOwnerId(String ownerId) {
            request.ownerId = ownerId;
            return this;
        }

        public Builder withDeleteType(DeleteType deleteType) {
            request.deleteType = deleteType;
            return this;
        }

        public Builder withSendTo(String sendTo) {
            request.sendTo = sendTo;
            return this;
        }

        public Builder withRecipients(List<String> recipients) {
            request.recipients = recipients;
            return this;
        }

        public DeleteRequest build() {
            return request;
        }
    }
}
