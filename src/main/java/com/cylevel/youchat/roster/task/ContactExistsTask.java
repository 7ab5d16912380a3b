/*
 * Checks on the Realm thread whether a conversation exists for a user JID. When one does, it marks
 * it read and updates the repository's unread count for that JID.
 */
package com.cylevel.youchat.roster.task;

import com.cylevel.youchat.chat.usecase.AsyncUseCase;
import com.cylevel.youchat.chats.list.ConversationRepository;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.realmthread.DefaultRealmThread;

import io.realm.Realm;

import java.util.concurrent.Executor;

public class ContactExistsTask extends AsyncUseCase<Boolean, String> {
    private ConversationRepository chatStore;
    private DefaultRealmThread realmExecutor;

    public ContactExistsTask(Executor defaultExecutor, ConversationRepository chatStore,
                             DefaultRealmThread realmExecutor) {
        executor = defaultExecutor;
        this.chatStore = chatStore;
        this.realmExecutor = realmExecutor;
    }

    @Override protected Boolean doInBackground(String userJid) {
        // A one-element array lets the anonymous transaction set the value returned below.
        final boolean[] exists = new boolean[] { false };
        // Posting null first clears any earlier answer before the transaction posts true or false.
        result.postValue(null);
        realmExecutor.executeTransaction(new Realm.Transaction() {
            @Override public void execute(Realm realm) {
                Conversation record = chatStore.findLastMessage(realm, userJid);
                if (record != null) {
                    record.markAsRead();
                    chatStore.updateUnreadCount(userJid, record.getUnreadCount());
                }
                exists[0] = record != null;
                result.postValue(record != null);
            }
        });

        return exists[0];
    }
}
