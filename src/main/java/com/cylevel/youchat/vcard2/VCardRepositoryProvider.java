/*
 * Owns the single shared CachedVCardRepository, built on the first getRepository call from the
 * roster, a Realm-backed store, the vCard service and the retry queue. getRepository is
 * synchronized and is the only caller of getStore, so both objects are created once. getInstance
 * and get are aliases.
 */
package com.cylevel.youchat.vcard2;

import com.cylevel.youchat.vcard2.store.RealmVCardStore;
import com.cylevel.youchat.vcard2.store.VCardStore;
import com.cylevel.youchat.roster.manager.RosterHolder;

public final class VCardRepositoryProvider {
	private static VCardRepository repository;
	private static VCardStore store;

	public static synchronized VCardRepository getRepository() {
		if (repository == null) {
			repository = new CachedVCardRepository(RosterHolder.getRoster(), getStore(),
			                                       RosterHolder.getVCardManager(), VCardRetryQueue.getInstance());
		}

		return repository;
	}

	public static VCardRepository getInstance() {
		return getRepository();
	}

	public static VCardRepository get() {
		return getRepository();
	}

	private static VCardStore getStore() {
		if (store == null) {
			store = new RealmVCardStore();
		}

		return store;
	}
}
