/*
 * Reads the occupants of one conversation from the chat Realm and returns them as detached copies.
 * The conversation is matched by chatId, and when none matches an empty list comes back. The Realm
 * is closed in the finally block, so the results must be copied out before then.
 */
package com.cylevel.youchat.groupcall.data;

import com.cylevel.youchat.groupcall.domain.contracts.ParticipantRepository;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.MucOccupant;
import com.cylevel.youchat.realm.util.RealmUtil;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class RealmParticipantRepository implements ParticipantRepository {

    @Override
    public List<MucOccupant> findParticipants(String chatId) {
        List<MucOccupant> items = new ArrayList<>();

        Realm realm = RealmUtil.getChatRealm();
        try {
            Conversation conversation = realm.where(Conversation.class)
                    .equalTo("chatId", chatId)
                    .findFirst();

            if (conversation == null) {
                return items;
            }

            RealmList<MucOccupant> occupants = conversation.getOccupants();
            // copyFromRealm detaches the objects, so they stay usable after the Realm is closed
            // below.
            items = new ArrayList<>(realm.copyFromRealm(occupants));
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return items;
    }
}
