package com.cylevel.youchat.chat.sync;

import com.cylevel.youchat.chat.ChatRoom;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.realmthread.RealmConsumer;

import io.realm.Realm;
import io.realm.internal.util.Pair;

import java.util.Map;
import java.util.Set;

/**
 * Writes one page. If status.first is false it requests the next page; otherwise it finishes by
 * rejoining conferences when not service-driven, distributing the result and stopping the chat
 * service.
 */
class SyncTransaction implements RealmConsumer {
    final SyncCallback syncCallback;
    final Pair<Boolean, String> status;
    final Set<ChatRoom> rooms;
    final Map<ChatRoom, Set<ChatMessage>> messagesByRoom;

    SyncTransaction(SyncCallback syncCallback, Pair<Boolean, String> status,
                    Set<ChatRoom> rooms, Map<ChatRoom, Set<ChatMessage>> messagesByRoom) {
        this.syncCallback = syncCallback;
        this.status = status;
        this.rooms = rooms;
        this.messagesByRoom = messagesByRoom;
    }

    @Override
    public void accept(Realm realm) {
        realm.executeTransaction(new MessageSyncTransaction(this));
        if (!status.first) {
            syncCallback.chatSync.fetchOlderChats();
        } else {
            if (!syncCallback.chatSync.serviceActive) {
                syncCallback.chatSync.rejoinConferences(rooms);
            }
            syncCallback.chatSync.distributeSyncResult(messagesByRoom);
            // Only after the last page, so a service-driven sync keeps serviceActive on every
            // page.
            syncCallback.chatSync.stopChatService();
        }
    }
}
