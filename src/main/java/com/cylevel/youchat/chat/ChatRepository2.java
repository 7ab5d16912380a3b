/*
 * Declares the chat data contract the presenter calls: saving, updating and removing messages,
 * status and progress updates, drafts and chat creation, per-chat subscription and read marking,
 * and registration of ChatListener callbacks. It also extends three listener and store interfaces,
 * so one implementation acts as message binder listener, chat event listener and message store for
 * load tasks.
 */
package com.cylevel.youchat.chat;

import android.arch.lifecycle.LiveData;

import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.chat.binder.MessageBinderListener;
import com.cylevel.youchat.chat.usecase.messages.LoadMessagesTask;
import com.cylevel.youchat.data.chat.CallMessage;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MentionMessage;

import java.util.Map;
import java.util.Set;

public interface ChatRepository2 extends MessageBinderListener, ChatEventListener, LoadMessagesTask.MessageStore {

    ChatSession getSession();

    void setSession(ChatSession session);

    LiveData<Boolean> observeLoading();

    /**
     * The presenter adds its listener in initialize and removes it in pause.
     */
    void addListener(ChatListener messageListener);

    void removeListener(ChatListener messageListener);

    @Override
    void setAlias(String jid, String name);

    void saveMessage(ChatMessage item);

    void updateStatus(String user, String messageId);

    void saveToStore(ChatMessage item);

    void saveCallMessage(CallMessage item);

    void addMessage(ChatMessage message);

    void addMediaItem(MediaItem item);

    @Override
    void onEventReceived(FileAttachment fileAttachment);

    void updateMessage(ChatMessage item);

    void removeMessage(ChatMessage message);

    void sendMentionMessage(MentionMessage messageItem,
                            ResponseCallback<MentionMessage> callback,
                            Language language);

    void clearChat(String id);

    void setDraft(String key, String text);

    void createChat(String key, String user);

    /**
     * The presenter uses the result as its chat key, and as the thread id of forwarded copies
     * unless the receiver is a conference address.
     */
    String resolveJid(String recipient);

    /**
     * The presenter calls subscribe in start and unsubscribe in release, both with the resolved
     * key.
     */
    void subscribe(String chatId);

    void unsubscribe(String contactId);

    void markRead(String key);

    void updateProgress(final String mediaGroupId, final int progress, final int weight);

    void updateUnread(final String key, final int delta);

    void storeRoomMessages(Map<ChatRoom, Set<ChatMessage>> chatMessages);

    String getDisplayName(String contact);

    void renameChat(String receiver, String newName);
}
