/*
 * Looks up contact cards by user, with a cached-only lookup and deletion; getInstance returns the
 * provider's shared repository. The default methods are aliases: getCachedVCard calls getCached,
 * and every other alias calls fetch.
 */
package com.cylevel.youchat.vcard2;

import com.cylevel.youchat.vcard2.model.Contact;

public interface VCardRepository {
	Contact fetch(String user);

	void requestVCard(String user);

	Contact getCached(String userId);

	/**
	 * Drops the stored vCard of the user, so the next fetch requests it again.
	 */
	void delete(String user);

	static VCardRepository getInstance() {
		return VCardRepositoryProvider.getRepository();
	}

	default Contact getContact(String user) {
		return fetch(user);
	}

	default Contact findContact(String user) {
		return fetch(user);
	}

	default Contact find(String user) {
		return fetch(user);
	}

	default Contact fetchContact(String user) {
		return fetch(user);
	}

	default Contact getVCard(String user) {
		return fetch(user);
	}

	default Contact getCachedVCard(String user) {
		return getCached(user);
	}
}
