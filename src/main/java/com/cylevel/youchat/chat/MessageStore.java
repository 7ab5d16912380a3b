/*
 * Declares the local store for chat messages and their file and media data. Some methods operate
 * on an io.realm.Realm instance that the caller supplies, while the rest carry no Realm parameter.
 * Changes reach interested code through per-chat listener registrations keyed by chat id, using
 * the nested callback interfaces.
 */
package com.cylevel.youchat.chat;

import java.util.HashMap;
import java.util.List;

import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MentionMessage;

public interface MessageStore {

    /**
     * Looks up messages for a list of ids within the Realm instance the caller passes in.
     */
    List<ChatMessage> findMessages(io.realm.Realm realm, List<String> ids);

    void setFileUrl(String fileId, String fileUrl);

    void setThumbnailPath(String fileId, String path);

    /**
     * The listener receives the updated message and a flag saying whether it was removed.
     */
    void updateMessage(final ChatMessage message, final boolean postUpdateIfCORResult, final MessageUpdateListener listener);

    void saveAll(final io.realm.Realm realm, final List<ChatMessage> messages);

    void deleteById(final io.realm.Realm realm, final String id);

    String findMessageId(final io.realm.Realm realm, final String fileName, final long expiry);

    void saveUser(final MediaItem item);

    void saveTextMessage(final MentionMessage message);

    void saveThread(final FileAttachment attachment);

    void markAsRead(final String chatId, final String threadId);

    void updateLocalPath(final String threadId, final String path);

    void updateStatus(final String fileId, final long expiry, final int status);

    void updateProgress(final String fileId, final long fileSize, final int index, final int total);

    /**
     * Registers for new messages, deletions by file id, and updates by chat and thread id for one
     * chat.
     */
    void addListener(final String chatId, final MessageListener listener);

    void addTimestampListener(final String chatId, final TimestampCallback<Long> callback);

    void addMessageListener(final String chatId, final MessageCallback listener);

    HashMap<String, String> getMessageIndex();

    interface MessageUpdateListener {
        void onUpdated(final ChatMessage message, final boolean removed);
    }

    interface MessageListener {
        void onMessage(ChatMessage message);
        void onDeleted(String fileId);
        void onUpdated(String chatId, String threadId);
    }

    interface MessageCallback {
        void onMessage(ChatMessage message);
    }

    /**
     * The callback is generic, so each registration fixes its result type. addTimestampListener
     * uses Long.
     */
    interface TimestampCallback<ExpectedType> {
        void onResult(ExpectedType last);
    }
}
