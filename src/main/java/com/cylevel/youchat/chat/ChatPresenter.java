/*
 * Declares the presenter contract for the chat screen, which a ChatView receives through
 * setPresenter. It covers several groups of operations: lifecycle calls that take a Context,
 * per-message actions such as copy, favorite, translate, delete and report, and a multi-message
 * selection tracked by message id. It also holds reply and draft state for the compose area.
 * Message paging goes through MessagePager, sending through ChatSessionApi, and emoticons and
 * connection status are exposed as LiveData. No call order is fixed by the interface itself.
 */
package com.cylevel.youchat.chat;

import android.arch.lifecycle.LiveData;
import android.content.Context;

import com.cylevel.youchat.chat.favorites.type.MessageHolder;
import com.cylevel.youchat.chat.messages.BaseMessageBinder;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.messages.paging.ChatSessionApi;
import com.cylevel.youchat.messages.paging.MessagePager;
import com.rockerhieu.emojicon.emoticon.Emoticon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface ChatPresenter {

    void setPendingIds(final List<String> ids);

    void processPaths(final ArrayList<String> ids);

    void setReplyMessageId(String chatId);

    void removeFromSelection(final String recipientId);

    void setDraft(final String text);

    void initialize(final Context mContext);

    void copyMessage(final Context context, final ChatMessage message);

    void release(final Context context);

    void addToFavorites(final ChatMessage message);

    void translate(final MentionMessage message, final BaseMessageBinder binder, final Language lang);

    void markAsRead(final ChatMessage message);

    void reportSpam(final ChatMessage message, final android.support.v4.app.FragmentManager manager);

    /**
     * The binder is passed with the message, so an implementation can update the on-screen row as
     * the selection changes.
     */
    void toggleSelection(final ChatMessage message, final BaseMessageBinder binder);

    void deleteMessage(final ChatMessage message, final boolean starred);

    void stopSync();

    void onTyping();

    void setSelectedIds(final List<String> messageIds);

    void pause(final Context context);

    ChatSessionApi getMessageSender();

    MessageHolder getReplyHolder();

    String getChatId();

    String getReplyMessageId();

    int getSelectedCount();

    void start(final Context context);

    void openProfile(final Context context);

    void setReplyHolder(final MessageHolder holder);

    String getDraft();

    void sendFavorite(final String chatId, final long timestamp);

    MessagePager getDataSource();

    File getCaption();

    /**
     * The value is LiveData, so the view can observe it tied to its own lifecycle, which ChatView
     * provides by extending LifecycleOwner.
     */
    LiveData<Map<Map<String, String>, Emoticon[]>> getEmoticons();

    /**
     * The connection state is observable rather than polled, so observers are told of each change.
     */
    LiveData<Boolean> getConnectionState();

    boolean isSelectionMode();

    boolean isSelected(final ChatMessage message);

    void refresh();

    ArrayList<String> getSelectedIds();
}
