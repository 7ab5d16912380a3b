/*
 * Leaves a group chat on the server and then deletes its local conversation and notifications.
 * doInBackground reads the conversation on the Realm thread, picks a nickname, and calls leaveMuc
 * with the room's localpart; it removes local data only on a successful response. It posts and
 * returns true when nothing was stored or removal succeeded, and false otherwise. Instances come
 * only from Builder, which must set realmExecutor, mucRoomStore and mucRepository before the task
 * runs.
 */
package com.cylevel.youchat.roster.task;

import android.util.Log;

import com.cylevel.youchat.chat.delete.Result;
import com.cylevel.youchat.chat.usecase.AsyncUseCase;
import com.cylevel.youchat.chats.list.ConversationItem;
import com.cylevel.youchat.chats.list.ConversationRepository;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.muc.repository.MucRepository;
import com.cylevel.youchat.muc.requests.MucRequests;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import io.realm.Realm;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class MucRemoveTask extends AsyncUseCase<Boolean, String> {
    private static final String logTag = "e";
    private MucRequests mucRoomStore;
    private MucRepository mucRepository;
    private ConversationRepository chatStore;
    private DefaultRealmThread realmExecutor;

    private MucRemoveTask(Executor executor, ConversationRepository chatStore) {
        this.executor = executor;
        this.chatStore = chatStore;
    }

    /**
     * Returns a function for the Realm thread that maps the stored conversation for the JID to a
     * ConversationItem, or to null when none is stored.
     */
    private RealmFunction<ConversationItem> queryRecord(String removalTarget) {
        return realm -> {
            Conversation removalRecord = chatStore.findLastMessage(realm, removalTarget);
            if (removalRecord == null) {
                return null;
            }
            return ConversationItem.fromRecord(removalRecord);
        };
    }

    @Override protected Boolean doInBackground(String removalTarget) {
        try {
            final ConversationItem removalRecord = realmExecutor.execute(queryRecord(removalTarget));
            // No stored conversation means there is nothing to leave, so this counts as success.
            if (removalRecord == null) {
                result.postValue(true);
                return true;
            }
            String nickname = removalRecord.getFallbackName();
            // An empty fallback name is replaced by the contact's vCard name when one is found;
            // otherwise the empty or null value is passed on.
            if (StringUtils.isEmpty(nickname)) {
                final Contact vcard = VCardRepositoryProvider.getRepository().findContact(removalTarget);
                if (vcard != null) {
                    nickname = vcard.getName();
                }
            }

            final Result<Void> responseCode = mucRoomStore.leaveMuc(org.jxmpp.util.XmppStringUtils.parseLocalpart(removalRecord.getName()), nickname);
            if (responseCode != null && responseCode.isSuccess()) {
                // Local cleanup runs only after the server confirms leaving, so a failed or null
                // response keeps the chat and its notifications.
                realmExecutor.executeAtFront(new RealmFunction<Void>() {
                    @Override public Void apply(Realm realm) {
                        mucRepository.cancelRoomNotification(realm, removalTarget);
                        chatStore.removeByJid(removalTarget);
                        return null;
                    }
                });
            } else {
                result.postValue(false);
                return false;
            }
        } catch (ExecutionException | InterruptedException e) {
            Log.e(logTag, "MUC remove failed", e);
            result.postValue(false);
            return false;
        }

        result.postValue(true);
        return true;
    }

    public static class Builder {
        private MucRemoveTask instance;

        public Builder(Executor executor, ConversationRepository chatStore) {
            instance = new MucRemoveTask(executor, chatStore);
        }

        public Builder withMucRoomStore(MucRequests mucRoomStore) {
            instance.mucRoomStore = mucRoomStore;
            return this;
        }

        public Builder withMucRepository(MucRepository mucRepository) {
            instance.mucRepository = mucRepository;
            return this;
        }

        public Builder withRealmExecutor(DefaultRealmThread realmExecutor) {
            instance.realmExecutor = realmExecutor;
            return this;
        }

        public MucRemoveTask build() {
            return instance;
        }
    }
}
