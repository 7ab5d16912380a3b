package com.cylevel.youchat.privacy;

import static org.junit.Assert.assertEquals;

import com.cylevel.youchat.realm.util.RealmUtil;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Arrays;

import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The privacy list the app keeps in its privacy realm, opened through RealmUtil's configuration:
 * what one transaction writes a query reads back; replacing it leaves only the new items,
 * skipping those without a value.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyItemStoreTest {

    @Test
    public void replaceItemsKeepsOnlyTheNewItemsThatHaveAValue() {
        Realm realm = RealmUtil.getPrivacyRealm();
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
