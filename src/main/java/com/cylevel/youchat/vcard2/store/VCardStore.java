package com.cylevel.youchat.vcard2.store;

import com.cylevel.youchat.message.Attachment;

import io.realm.Realm;

/**
 * Where the received vCards are kept.
 */
public interface VCardStore {
	/**
	 * The stored vCard of the user, managed by the given realm, or null.
	 */
	Attachment findVCard(Realm realm, String user);
}
