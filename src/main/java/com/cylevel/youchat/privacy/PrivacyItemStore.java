/*
 * Mirrors a list of Smack privacy items into Realm as PrivacyItemRecord rows, replacing all stored
 * rows. The caller supplies the Realm.
 */
package com.cylevel.youchat.privacy;

import io.realm.ImportFlag;
import io.realm.RealmResults;
import io.realm.Realm;

import java.util.List;

import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

class PrivacyItemStore {
    public RealmResults<PrivacyItemRecord> queryItems(Realm realm){
        return realm.where(PrivacyItemRecord.class).findAll();
    }

    /**
     * Both the delete and copyToRealm write, so Realm requires this to run inside a write
     * transaction.
     */
    public void replaceItems(Realm realm, List<PrivacyItem> items){

        // Remove existing items
        queryItems(realm).deleteAllFromRealm();

        // Save to realm db
        for (PrivacyItem item : items){
            // Items with a null value are dropped and never stored.
            if (item.getValue() == null) continue;
            realm.copyToRealm(PrivacyItemRecord.fromPrivacyItem(item), new ImportFlag[0]);
        }
    }
}
