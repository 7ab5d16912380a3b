/*
 * Writes and deletes subscription requests as Tag records on the chat Realm thread, each in its
 * own transaction.
 */
package com.cylevel.youchat.callback.subscription;

import com.cylevel.youchat.message.Tag;
import com.cylevel.youchat.realmthread.RealmThreads;

import io.realm.Realm;
import io.realm.RealmQuery;

class SubscriptionWriter {

    void saveSubscription(final SubscriptionRequest request) {
        RealmThreads.getChatThread().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                final Tag contact = new Tag();
                contact.setCodeValue(request.getPhone());
                contact.setTextValue(request.getName());
                // Updates the record that shares this Tag's primary key instead of adding a
                // duplicate.
                realm.copyToRealmOrUpdate(contact);
            }
        });
    }

    void removeSubscription(final String phone) {
        RealmThreads.getChatThread().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                final RealmQuery<Tag> query = realm.where(Tag.class);
                // Matches on the username field; only the first match is deleted, and a missing
                // record is ignored.
                query.equalTo("username", phone);
                final Tag contact = query.findFirst();
                if (null != contact) {
                    contact.deleteFromRealm();
                }
            }
        });
    }
}
