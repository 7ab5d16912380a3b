/*
 * Writes one page of an incremental sync inside the Realm transaction that SyncTransaction opens.
 * It reads the page's rooms, messages and status from that SyncTransaction and advances the shared
 * ChatSync's latestStamp. Each room either gets its messages appended or only an update, and may
 * raise a notification. On the last page it also settles outgoing messages through syncChats.
 */
package com.cylevel.youchat.chat.sync;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.ChatRoom;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.util.AppPreferences;

import io.realm.Realm;

import java.util.TreeSet;

class MessageSyncTransaction implements Realm.Transaction {
    final
    SyncTransaction syncTransaction;

    MessageSyncTransaction(SyncTransaction syncTransaction) {
        this.syncTransaction = syncTransaction;
    }

    @Override
    public void execute(Realm realm) {
        ChatSync chatSync = syncTransaction.syncCallback.chatSync;
        // status.second is parsed as a number, and a non-numeric value throws NumberFormatException.
        // Taking the max keeps the stamp from moving back: 100 and "250" gives 250.
        chatSync.latestStamp = Math.max(chatSync.latestStamp, Long.valueOf(syncTransaction.status.second));
        for (ChatRoom roomChat : syncTransaction.rooms) {
            TreeSet<ChatMessage> roomMessages = (TreeSet<ChatMessage>) syncTransaction.messagesByRoom.get(roomChat);
            // A room that comes back with no messages, or a null set, still gets updateChat.
            if (roomMessages != null && !roomMessages.isEmpty()) {
                chatSync.store.appendChatMessages(realm, roomChat, roomMessages,
                        AppPreferences.getInstance().getUserKey());
            } else {
                chatSync.store.updateChat(realm, roomChat);
            }
            ChatMessage result = syncTransaction.syncCallback.chatSync.firstPeerChat
                    ((TreeSet<ChatMessage>) syncTransaction.messagesByRoom.get(roomChat));
            // Notifies when the sync was started by enableAndSync or when the settings store
            // reports the app is not in the foreground. With the app open and serviceActive clear,
            // nothing is shown.
            if (chatSync.serviceActive && result != null) {
                chatSync.notifyNewMessages(realm, roomChat, result);
            } else if (!ServiceLocator.getSettingsStore().isAppInForeground() && result != null) {
                chatSync.notifyNewMessages(realm, roomChat, result);
            }
        }
        // Outgoing messages are settled only on the last page, so the window reaches the final
        // latestStamp.
        if (syncTransaction.status.first) {
            chatSync.syncChats(realm);
        }
    }
}
