/*
 * Loads the conversation list from the repository on the Realm thread and delivers it through the
 * result LiveData.
 */
package com.cylevel.youchat.roster.task;

import android.arch.lifecycle.MutableLiveData;
import com.cylevel.youchat.chat.usecase.AsyncUseCase;
import com.cylevel.youchat.chats.list.ConversationItem;
import com.cylevel.youchat.chats.list.ConversationRepository;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class LoadContactsTask extends AsyncUseCase<List<ConversationItem>, Void> {
    private ConversationRepository chatStore;
    private DefaultRealmThread realmExecutor;

    public LoadContactsTask(Executor defaultExecutor, ConversationRepository chatStore,
                            DefaultRealmThread realmExecutor) {
        executor = defaultExecutor;
        this.chatStore = chatStore;
        this.realmExecutor = realmExecutor;
    }

    @Override protected List<ConversationItem> doInBackground(Void projectionTarget) {
        final MutableLiveData<List<ConversationItem>> out = result;
        // Null is posted first, so observers see the list as not yet loaded until the Realm task
        // posts the items.
        out.postValue(null);
        realmExecutor.postAsync((RealmConsumer) realm -> {
            List<ConversationItem> conversations = chatStore.getItems();
            out.postValue(conversations);
        });

        // The items are posted asynchronously, so the return value is always a new empty list;
        // callers must read result instead.
        return new ArrayList<>();
    }
}
