/*
 * Receives each page of an incremental sync from the history client. An API error stops the chat
 * service, which ends paging. On success it posts a SyncTransaction on the transactor with the
 * page's room map, its status pair and the map's rooms; that transaction writes the page and
 * decides whether to fetch the next one.
 */
package com.cylevel.youchat.chat.sync;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.chat.ChatRoom;
import com.cylevel.youchat.data.chat.ChatMessage;

import io.realm.internal.util.Pair;

import java.util.Map;
import java.util.Set;

class SyncCallback implements ResponseCallback<Pair<Map<ChatRoom, Set<ChatMessage>>,
        Pair<Boolean, String>>> {
    final ChatSync chatSync;

    SyncCallback(ChatSync chatSync) {
        this.chatSync = chatSync;
    }

    @Override
    public void onError(ApiError error) {
        chatSync.stopChatService();
    }

    @Override
    public void onSuccess(final
                          Pair<Map<ChatRoom, Set<ChatMessage>>, Pair<Boolean, String>> response) {
        final Map<ChatRoom, Set<ChatMessage>> messagesByRoom = response.first;
        Pair<Boolean, String> status = response.second;
        Set<ChatRoom> rooms = messagesByRoom.keySet();
        chatSync.transactor.postAsync(new SyncTransaction(this, status, rooms,
                messagesByRoom));
    }

}
