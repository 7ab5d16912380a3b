/*
 * Asks the remote ChatSync for history at a timestamp and reports only whether anything came back.
 * The posted list is empty, or holds a single null entry when the fetch returned messages.
 * useRemote picks fetchConferenceHistory over fetchChatHistory for both loadLatest and loadBefore.
 * The chat id comes only from setChatId, which has to be called before loading. isExhausted is
 * always false and getOldestTimestamp always 0.
 */
package com.cylevel.youchat.chat.datasource;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.chat.sync.ChatSync;
import com.cylevel.youchat.message.ChatMessage;
import com.cylevel.youchat.messages.paging.MessagePager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class NetworkMessageSource implements MessagePager.PagedDataSource {

    private String chatId;

    ChatSync remoteSource;

    /**
     * True routes every load to fetchConferenceHistory, false to fetchChatHistory.
     */
    private boolean useRemote;

    /**
     * The chatId argument is not stored here; setChatId supplies the id.
     */
    public NetworkMessageSource(ChatSync remoteSource, String chatId, boolean useRemote) {
        this.remoteSource = remoteSource;
        this.useRemote = useRemote;
    }

    /**
     * The fetched messages are not converted or returned; observers get only the empty-or-one-null
     * signal once the callback fires.
     */
    private LiveData<List<ChatMessage>> queryRemote(long timestamp) {
        final MutableLiveData<List<ChatMessage>> liveData = new MutableLiveData<>();
        remoteSource.fetchConferenceHistory(chatId, timestamp, new ResultCallback<Set<com.cylevel.youchat.data.chat.ChatMessage>>() {
            @Override
            public void onResult(Set<com.cylevel.youchat.data.chat.ChatMessage> chatMessages) {
                ArrayList<ChatMessage> messages = new ArrayList<>();
                // A single null entry only signals that something was received
                if (chatMessages.size() > 0) {
                    messages.add(null);
                }
                liveData.postValue(messages);
            }
        });
        return liveData;
    }

    private LiveData<List<ChatMessage>> queryCached(long timestamp) {
        final MutableLiveData<List<ChatMessage>> liveData = new MutableLiveData<>();
        remoteSource.fetchChatHistory(chatId, timestamp, new ResultCallback<Set<com.cylevel.youchat.data.chat.ChatMessage>>() {
            @Override
            public void onResult(Set<com.cylevel.youchat.data.chat.ChatMessage> chatMessages) {
                ArrayList<ChatMessage> messages = new ArrayList<>();
                if (chatMessages.size() > 0) {
                    messages.add(null);
                }
                liveData.postValue(messages);
            }
        });
        return liveData;
    }

    @Override
    public LiveData<List<ChatMessage>> loadLatest(int count) {
        if (useRemote) {
            // Milliseconds times 1000, the same scale ArchiveMessageSource returns as its oldest
            // value when no conversation exists.
            return queryRemote(new Date().getTime() * 1000L);
        }
        return queryCached(new Date().getTime() * 1000L);
    }

    @Override
    public LiveData<List<ChatMessage>> loadBefore(final long timestampMs, final int pageSize) {
        if (useRemote) {
            return queryRemote(timestampMs);
        }
        return queryCached(timestampMs);
    }

    public void setChatId(String chatId) {
        // A bare JID, with local part and domain but no resource, is reduced to its local part;
        // any other string is kept as given.
        if (org.jxmpp.util.XmppStringUtils.isBareJid(chatId))
            this.chatId = org.jxmpp.util.XmppStringUtils.parseLocalpart(chatId);
        else
            this.chatId = chatId;
    }

    @Override
    public boolean isExhausted() {
        // Always false, so the pager may keep requesting older pages from this source.
        return false;
    }

    @Override
    public long getOldestTimestamp() {
        return 0;
    }
}
