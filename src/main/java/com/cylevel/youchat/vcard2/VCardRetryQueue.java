/*
 * Remembers users whose vCard could not be requested while the service was not ready, and sends
 * those requests later. enqueueRetry ignores null or empty ids, and the set keeps each user once.
 * retryPending keeps the set intact while the service is not ready. Otherwise it requests every
 * pending user and then empties the set.
 */
package com.cylevel.youchat.vcard2;

import android.util.Log;

import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.roster.manager.VCardService;

import java.util.HashSet;
import java.util.Set;

public class VCardRetryQueue {
	private static final String TAG = "a";
	private static VCardRetryQueue instance;
	private Set<String> pendingUsers = new HashSet<>();
	private VCardService vCardClient;

	VCardRetryQueue(VCardService vCardClient) {
		this.vCardClient = vCardClient;
	}

	public static VCardRetryQueue getInstance() {
		if (instance == null) {
			instance = new VCardRetryQueue(RosterHolder.getVCardManager());
		}

		return instance;
	}

	public void retryPending() {
		if (!vCardClient.isReady()) {
			Log.d(TAG, "VCardLoader not ready.");

			return;
		}

		Log.d(TAG, "Retry vCard request.");

		for (String user : pendingUsers) {
			vCardClient.requestVCard(user);
		}

		pendingUsers.clear();
	}

	public void enqueueRetry(String userId) {
		Log.d(TAG, "Retry request vCard for user: " + userId);
		if ((userId == null) || (userId.length() == 0)) {
			return;
		}

		pendingUsers.add(userId);
	}
}
