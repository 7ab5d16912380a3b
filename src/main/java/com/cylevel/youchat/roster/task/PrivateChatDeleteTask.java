/*
 * Clears a one-to-one chat's history through the HTTP API, then reports from the Realm thread
 * whether a local conversation exists for the user. The input pair holds the user JID first and
 * the conversation JID second. Builder must supply httpApi, chatStore and realmExecutor before the
 * task runs. The same Boolean is both posted and returned.
 */
package com.cylevel.youchat.roster.task;

import android.util.Log;
import android.util.Pair;

import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.chat.usecase.AsyncUseCase;
import com.cylevel.youchat.chats.list.ConversationRepository;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmFunction;

import io.realm.Realm;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class PrivateChatDeleteTask extends AsyncUseCase<Boolean, Pair<String, String>> {
    private static final String logTag = "f";
    private ChatApiService httpApi;
    private ConversationRepository chatStore;
    private DefaultRealmThread realmExecutor;

    private PrivateChatDeleteTask(Executor executor) {
        this.executor = executor;
    }

    /**
     * Runs a transaction on the Realm thread whose only work is asking chatStore whether a
     * conversation exists for the JID; the answer comes back through a one-element array.
     */
    private Boolean deleteMessages(final String userJid) throws InterruptedException, ExecutionException {
        return realmExecutor.execute(new RealmFunction<Boolean>() {
            @Override public Boolean apply(Realm realm) {
                final boolean[] deleted = new boolean[] { false };
                realm.executeTransaction(new Realm.Transaction() {
                    @Override public void execute(Realm realm) {
                        deleted[0] = chatStore.hasConversation(realm, userJid);
                    }
                });
                return deleted[0];
            }
        });
    }

    @Override
    protected Boolean doInBackground(Pair<String, String> jids) {
        final String userJid = jids.first;
        final String conversationJid = jids.second;
        try {
            final ApiResult<Void> responseCode = httpApi.clearChatHistory(org.jxmpp.util.XmppStringUtils.parseLocalpart(conversationJid));
            // A null or unsuccessful response skips the local step and falls through to posting
            // false.
            if (responseCode != null && responseCode.isSuccess()) {
                final Boolean deleted = deleteMessages(userJid);
                result.postValue(deleted);
                return deleted;
            }
        } catch (ExecutionException | InterruptedException e) {
            Log.e(logTag, "Private chat delete failed", e);
            result.postValue(false);
            return false;
        }
        result.postValue(false);
        return false;
    }

    public static class Builder {
        private PrivateChatDeleteTask instance;

        public Builder(Executor executor) {
            instance = new PrivateChatDeleteTask(executor);
        }

        public Builder withHttpApi(ChatApiService httpApi) {
            instance.httpApi = httpApi;
            return this;
        }

        public Builder withChatStore(ConversationRepository chatStore) {
            instance.chatStore = chatStore;
            return this;
        }

        public Builder withRealmExecutor(DefaultRealmThread realmExecutor) {
            instance.realmExecutor = realmExecutor;
            return this;
        }

        public PrivateChatDeleteTask build() {
            return instance;
        }
    }
}
