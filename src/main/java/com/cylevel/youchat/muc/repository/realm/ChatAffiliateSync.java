package com.cylevel.youchat.muc.repository.realm;

import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.MucOccupant;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.muc.MucMember;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

/**
 * Applies a member's new affiliation to the chat found by chatId. Affiliation 0 first moves any
 * occupant already at 0 to rank 2.
 */
class ChatAffiliateSync implements RealmConsumer {

    final String chatId;
    final MucMember member;

    ChatAffiliateSync(RealmChatRepository repository, String chatId, MucMember member) {
        this.chatId = chatId;
        this.member = member;
    }

    @Override
    public void accept(Realm realm) {
        RealmQuery<Conversation> query = realm.where(Conversation.class);
        query.equalTo("chatId", chatId);
        Conversation conversation = query.findFirst();
        if (conversation == null) {
            return;
        }

        RealmList<MucOccupant> affiliates = conversation.getOccupants();
        if (member.getAffiliation() == 0) {
            RealmQuery<MucOccupant> affiliateQuery = affiliates.where();
            affiliateQuery.equalTo("affiliate", 0);
            MucOccupant occupant = affiliateQuery.findFirst();
            if (occupant != null) {
                realm.executeTransaction(r -> {
                    occupant.setAffiliateValue(2);
                });
            }
        }

        final MucOccupant[] occupant = new MucOccupant[1];

        RealmQuery<MucOccupant> affiliateQuery = affiliates.where();
        affiliateQuery.equalTo("jid", member.getJid());

        occupant[0] = affiliateQuery.findFirst();
        // A member with no stored occupant changes nothing more; ranks are not added here.
        if (occupant[0] == null) {
            return;
        }

        realm.executeTransaction(r -> {
            occupant[0].setAffiliateValue(member.getAffiliation());
            // Example: affiliation 3 archives the chat, while 2 or below unarchives it.
            conversation.setArchived(member.getAffiliation() > 2);
        });
    }
}
