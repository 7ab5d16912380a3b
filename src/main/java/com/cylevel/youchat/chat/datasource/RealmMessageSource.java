/*
 * Loads one chat's locally stored messages from Realm on the shared Realm thread, matching on each
 * message's own chatId field, and posts detached copies through LiveData. Both loaders drop type 1
 * messages and those dated at or after a cutoff, then order by recievedDate ascending. loadLatest
 * returns its page newest first by walking backwards, while loadBefore returns its page oldest
 * first. isExhausted is always true and getOldestTimestamp always 0.
 */
package com.cylevel.youchat.chat.datasource;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.cylevel.youchat.message.ChatMessage;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.messages.paging.MessagePager;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class RealmMessageSource implements MessagePager.PagedDataSource {

    private DefaultRealmThread realmProvider;

    private String chatId;

    public RealmMessageSource(DefaultRealmThread realmProvider, String chatID) {
        this.realmProvider = realmProvider;
        this.chatId = chatID;
    }

    @Override
    public LiveData<List<ChatMessage>> loadLatest(final int count) {
        final MutableLiveData<List<ChatMessage>> liveData = new MutableLiveData<>();

        realmProvider.postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                RealmQuery<ChatMessage> messageQuery = realm.where(ChatMessage.class);
                messageQuery.equalTo("chatId", chatId);
                // The cutoff is now, so messages dated in the future are left out of the latest
                // page.
                messageQuery.lessThan("date", new Date());
                messageQuery.sort("recievedDate", Sort.ASCENDING);
                // The type filter runs as a second query over the first results.
                RealmResults<ChatMessage> messages = messageQuery.findAll().where().notEqualTo("type", 1).findAll();
                // With count 20 and 50 messages, qCount is 20 and the walk from index 49 down to
                // 30 fills subList newest first, the reverse of loadBefore's order.
                int qCount = Math.min(count, messages.size());
                ArrayList<ChatMessage> subList = new ArrayList<>(qCount);
                // Walks from the newest message backwards
                ListIterator<ChatMessage> messageListIterator
                        = messages.listIterator(messages.size());
                while (messageListIterator.hasPrevious()) {
                    subList.add(messageListIterator.previous());
                    if (subList.size() == qCount) {
                        break;
                    }
                }
                liveData.postValue(realm.copyFromRealm(subList));
            }
        });
        return liveData;
    }

    @Override
    public LiveData<List<ChatMessage>> loadBefore(final long timestampMs, final int pageSize) {
        final MutableLiveData<List<ChatMessage>> liveData = new MutableLiveData<>();
        realmProvider.postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                RealmQuery<ChatMessage> messageQuery = realm.where(ChatMessage.class);
                messageQuery.equalTo("chatId", chatId);
                // Here timestampMs is read as epoch milliseconds for a Date, not as an archive id.
                messageQuery.lessThan("date", new Date(timestampMs));
                messageQuery.notEqualTo("type", 1);
                messageQuery.sort("recievedDate", Sort.ASCENDING);

                RealmResults<ChatMessage> messages = messageQuery.findAll();
                // Takes the newest pageSize older messages in ascending order: pageSize 25 with 40
                // matches gives indexes 15 to 39.
                int loadSize = Math.min(pageSize, messages.size());
                List<ChatMessage> loadResult = new ArrayList<>(loadSize);

                for (int i = messages.size() - loadSize; i < messages.size(); i++) {
                    loadResult.add(messages.get(i));
                }
                liveData.postValue(realm.copyFromRealm(loadResult));
            }
        });
        return liveData;
    }

    @Override
    public boolean isExhausted() {
        // Always true, so the pager treats the local store as having nothing further to page
        // through.
        return true;
    }

    @Override
    public long getOldestTimestamp() {
        return 0L;
    }
}
