/*
 * Searches the local chat database for group chats whose subject contains a search string and that
 * the current user belongs to, and returns detached copies of them. Host, the constructor, start
 * and stop carry no state or work, so findGroupChats can be called on its own. It opens its own
 * Realm and closes it before returning.
 */
package com.cylevel.youchat.contacts;

import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.MucOccupant;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.AppPreferences;

import io.realm.RealmQuery;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class GroupChatFinder {

    public interface Host {
    }

    public GroupChatFinder(Host host, Realm realm) {
    }

    public void start() {

    }

    public void stop() {

    }

    public ArrayList<Conversation> findGroupChats(String search) {

        ArrayList<Conversation> result = new ArrayList<>();
        // Compared below with each occupant's jid value to decide membership.
        String userDomain = AppPreferences.getInstance().getUserKey();

        Realm realm = RealmUtil.getChatRealm();
        try {
            RealmQuery<Conversation> query =realm.where(Conversation.class);
            query.equalTo("shouldLeave", false);
            // Every grouped condition must hold, together with shouldLeave being false; Realm's
            // contains matches case-sensitively by default.
            query.beginGroup();
            query.equalTo("isGroupChat", true);
            query.isNotNull("subject");
            query.isNotEmpty("subject");
            query.contains("subject", search);
            query.endGroup();
            // Highest order first, ties broken by latest message date and then by creation time.
            query.sort(new String[]{"order", "lastMessageDate", "created"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING, Sort.DESCENDING});

            RealmResults<Conversation> conversations = query.findAll();

            // Keep only the group chats the current user is an occupant of
            for (Conversation c : conversations) {
                boolean contains = false;
                for (MucOccupant o : c.getOccupants()) {
                    if (o.getJidValue().equals(userDomain)) {
                        contains = true;
                        break;
                    }
                }
                if (contains) {
                    // A detached copy stays readable after the Realm is closed in the finally
                    // block; depth 0 copies only the conversation itself, not the objects it links
                    // to.
                    Conversation copy = realm.copyFromRealm(c,0);
                    result.add(copy);
                }
            }

            return result;

        }finally {
            if (realm != null) realm.close();
        }
    }
}
