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

/**
 * This is the logic side of the chat screen, and its results reach a ChatView. Selected and
 * pending messages are tracked as lists of message ids, not as message objects.
 */
public interface ChatPresenter {

    void setPendingIds(final List<String> ids);

    void setSelectedIds(final ArrayList<String> ids);

    void setChatId(String chatId);

    void setRecipientId(final String recipientId);

    void setDraftText(final String text);

    void loadHistory(final Context mContext);

    void sendMessage(final Context context, final ChatMessage message);

    void registerReceiver(final Context context);

    void removeMessage(final ChatMessage message);

    void sendTextMessage(final MentionMessage message, final BaseMessageBinder binder, final Language lang);

    void selectMessage(final ChatMessage message);

    void showMessageDialog(final ChatMessage message, final android.support.v4.app.FragmentManager manager);

    void replyToMessage(final ChatMessage message, final BaseMessageBinder binder);

    void setMessageStarred(final ChatMessage message, final boolean starred);

    void stopSync();

    void startSync();

    void removeIds(final List<String> messageIds);

    void cleanup(final Context context);

    ChatSessionApi getSearchHelper();

    MessageHolder getAdapter();

    String getRecipientId();

    String getDraftText();

    int getUnreadCount();

    void unregisterReceiver(final Context context);

    void initialize(final Context context);

    void attachListener(final MessageHolder holder);

    String getSessionToken();

    void setLastRead(final String chatId, final long timestamp);

    MessagePager getCallback();

    File getAttachmentFile();

    /**
     * LiveData delivers each new value on the main thread, and only to observers whose lifecycle
     * is active.
     */
    LiveData<Map<Map<String, String>, Emoticon[]>> getUploadStatus();

    /**
     * Also LiveData, so loading changes come through the same lifecycle-bound observers, not a
     * direct callback.
     */
    LiveData<Boolean> observeLoading();

    boolean isSelectionMode();

    boolean canEdit(final ChatMessage message);

    void reset();

    ArrayList<String> getSelectedIds();
}
