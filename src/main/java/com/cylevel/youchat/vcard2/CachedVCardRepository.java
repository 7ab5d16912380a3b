/*
 * Resolves a user's contact card in three steps. It tries the roster manager's contact first, then
 * a vCard attachment stored in Realm. Failing both, it makes a request through the vCard service,
 * or queues a retry when that service is not ready. In that last case fetch returns null, and the
 * requested card is not handed back by this class. All Realm access goes through getRealm.
 */
package com.cylevel.youchat.vcard2;

import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.vcard2.model.Contact;
import com.cylevel.youchat.vcard2.store.VCardStore;
import com.cylevel.youchat.roster.RosterContact;
import com.cylevel.youchat.roster.RosterManager;
import com.cylevel.youchat.roster.manager.VCardService;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

class CachedVCardRepository implements VCardRepository {
	private RosterManager cache;
	private VCardStore store;
	private VCardService client;
	private VCardRetryQueue retryQueue;
	private Map<Long, Realm> realmByThread = new HashMap<>(); // realm / thread

	public CachedVCardRepository(RosterManager cache, VCardStore vCardStore, VCardService client, VCardRetryQueue retryQueue) {
		this.cache = cache;
		this.store = vCardStore;
		this.client = client;
		this.retryQueue = retryQueue;
	}

	/**
	 * Realm instances are bound to the thread that opened them, so each thread id gets its own
	 * contact Realm, opened once and then reused. The method is synchronized so two threads cannot
	 * race on the map.
	 */
	private synchronized Realm getRealm() {
		long id = Thread.currentThread().getId();
		Realm realm = realmByThread.get(id);

		if (realm == null) {
			realm = RealmUtil.getContactRealm();

			realmByThread.put(id, realm);
		}

		return realm;
	}

	private Contact fetchOrQueue(String user) {
		Realm realm = getRealm();
		Attachment vCard = store.findVCard(realm, user);

		if (vCard == null) {
			if (client.isReady()) {
				client.requestVCard(user);
			} else
				retryQueue.enqueueRetry(user);

			return null;
		}

		return Contact.fromAttachment(vCard);
	}

	@Override
	public synchronized Contact fetch(String user) {
		RosterContact cached = cache.getContact(user);

		return (cached == null) ? fetchOrQueue(user) : Contact.fromRosterContact(cached);
	}

	@Override
	public synchronized void requestVCard(String user) {
		fetchOrQueue(user);
	}

	@Override
	public Contact getCached(String userId) {
		Realm realm = getRealm();
		Attachment vCard = store.findVCard(realm, userId);

		return vCard == null ? null : Contact.fromAttachment(vCard);
	}

	@Override
	public void delete(String user) {
		Attachment vCard = store.findVCard(getRealm(), user);

		if (vCard != null)
			vCard.deleteFromRealm();
	}
}
