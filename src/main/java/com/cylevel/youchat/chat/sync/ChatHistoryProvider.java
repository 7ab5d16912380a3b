/*
 * Lazily builds and caches a shared ChatSync, wiring in a ChatHistory client and a ChatSyncHelper
 * store, all held in static fields. Before building, getRepository derives the sync starting id
 * from the highest archive id stored in Realm.
 */
package com.cylevel.youchat.chat.sync;

import android.util.Log;

import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.realmthread.RealmThreads;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Realm;

import java.util.Date;
import java.util.concurrent.ExecutionException;

public class ChatHistoryProvider {
    private static final String logTag = "c";
    private static ChatSync repository;
    private static ChatHistory chatHistory;
    private static ChatSyncHelper messageHandler;

    /**
     * Synchronized so that concurrent first calls build only one repository. The since id is one
     * past the largest stored longArchiveId, so 1500 gives 1501; it is null when there are no
     * conversations or the largest is 0. If the Realm task fails or is interrupted, the current
     * time in milliseconds is used instead.
     */
    public static synchronized ChatSync getRepository() {
        if (repository == null) {
            Long stateId;
            try {
                stateId = RealmThreads.getMainThread().execute(new RealmFunction<Long>() {
                    @Override
                    public Long apply(Realm realm) {
                        RealmQuery<Conversation> query = realm.where(Conversation.class);
                        // The ascending sort puts the largest archive id last, which last() then
                        // reads.
                        query.sort("longArchiveId");
                        RealmResults<Conversation> lastMessageResult = query.findAll();

                        Long lastRefId;
                        if (lastMessageResult.isEmpty()) {
                            lastRefId = 0L;
                        } else {
                            Conversation lastMessage = lastMessageResult.last();
                            lastRefId = lastMessage.getLongArchiveId();
                        }

                        return lastRefId == 0 ? null : lastRefId + 1;
                    }
                });
            } catch (ExecutionException | InterruptedException e) {
                Log.e(logTag, "Get last history state failed", e);
                stateId = new Date().getTime();
            }

            ChatSync.ChatSyncBuilder repoBuilder = new ChatSync.ChatSyncBuilder();
            repoBuilder.withClient(getChatHistory());
            repoBuilder.withStore(getMessageHandler(), RealmThreads.getMainThread());
            repoBuilder.withSinceId(stateId);

            repository = repoBuilder.build();

        }
        return repository;
    }

    /**
     * Created on the first call and reused afterwards; getRepository passes this same instance as
     * the sync client.
     */
    public static ChatHistory getChatHistory() {
        if (chatHistory == null) {
            chatHistory = new ChatHistory();
        }
        return chatHistory;
    }

    public static ChatSyncHelper getMessageHandler() {
        if (messageHandler == null) {
            messageHandler = new ChatSyncHelper();
        }
        return messageHandler;
    }
}
