package com.cylevel.youchat.privacy;

import static org.junit.Assert.assertEquals;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.annotations.RealmModule;

import java.util.Arrays;

import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.junit.Test;

/**
 * The privacy list the app keeps in its Realm: replacing it leaves only the new items, skipping
 * those without a value.
 */
public class PrivacyItemStoreTest {

    @RealmModule(classes = PrivacyItemRecord.class)
    private static class PrivacyModule {
    }

    @Test
    public void replaceItemsKeepsOnlyTheNewItemsThatHaveAValue() {
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
                .name("PrivacyItemStoreTest.realm").modules(new PrivacyModule()).build());
        PrivacyItemStore store = new PrivacyItemStore();
        try {
            realm.beginTransaction();
            store.replaceItems(realm, Arrays.asList(
                    new PrivacyItem(PrivacyItem.Type.jid, "old@youchat", false, 1)));
            realm.commitTransaction();

            realm.beginTransaction();
            store.replaceItems(realm, Arrays.asList(
                    new PrivacyItem(PrivacyItem.Type.jid, "blocked@youchat", false, 1),
                    new PrivacyItem(false, 2)));
            realm.commitTransaction();

            RealmResults<PrivacyItemRecord> items = store.queryItems(realm);
            assertEquals(1, items.size());
            assertEquals("blocked@youchat", items.get(0).getValueString());
        } finally {
            realm.close();
        }
    }
}
