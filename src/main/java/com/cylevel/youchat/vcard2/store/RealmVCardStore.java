package com.cylevel.youchat.vcard2.store;

import com.cylevel.youchat.message.Attachment;

import io.realm.Realm;

/**
 * Reads the vCards VCardService saved in the contact realm, one per user.
 */
public class RealmVCardStore implements VCardStore {
	@Override
	public Attachment findVCard(Realm realm, String user) {
		return realm.where(Attachment.class).equalTo("username", user).findFirst();
	}
}
