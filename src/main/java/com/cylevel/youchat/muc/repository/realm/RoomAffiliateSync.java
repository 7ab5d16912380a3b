package com.cylevel.youchat.muc.repository.realm;

import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.MucOccupant;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.util.AppPreferences;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

/**
 * Adds a room occupant or lowers its stored rank. For the current user in a room they had left, it
 * also unarchives the room and sets the incoming rank.
 */
class RoomAffiliateSync implements RealmConsumer {

    final String roomId;
    final MucMember member;

    RoomAffiliateSync(RealmChatRepository repository, String roomId, MucMember member) {
        this.roomId = roomId;
        this.member = member;
    }

    @Override
    public void accept(Realm realm) {
        RealmQuery<Conversation> query = realm.where(Conversation.class);
        query.equalTo("chatId", roomId);
        Conversation conversation = query.findFirst();
        if (conversation == null) {
            return;
        }

        RealmList<MucOccupant> affiliates = conversation.getOccupants();
        // A one-element array lets the transaction lambdas assign the occupant.
        final MucOccupant[] occupant = new MucOccupant[1];

        RealmQuery<MucOccupant> affiliateQuery = affiliates.where();
        affiliateQuery.equalTo("jid", member.getJid());

        occupant[0] = affiliateQuery.findFirst();
        if (occupant[0] == null) {
            realm.executeTransaction(r -> {
                MucOccupant newRecord = MucOccupant.fromMuc(member);
                occupant[0] = r.copyToRealm(newRecord);
                affiliates.add(occupant[0]);
            });
        }
        else if (occupant[0].getAffiliateValue() > member.getAffiliation()) {
            realm.executeTransaction(r -> occupant[0].setAffiliateValue(member.getAffiliation()));
        }

        if (AppPreferences.getInstance().getUserKey().equals(member.getJid())) {
            // Back in a room they had left, the current user's rank is set even when that raises it.
            if (conversation.isArchived()) {
                realm.executeTransaction(r -> {
                    conversation.setArchived(false);
                    if (occupant[0] != null) {
                        occupant[0].setAffiliateValue(member.getAffiliation());
                    }
                });
            }
        }
    }
}
