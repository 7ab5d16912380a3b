/*
 * Builds the picker's item list in the background. It starts with roster contacts, removes those
 * whose public id is excluded, and keeps only mutual contacts when confirmedOnly is set. When a
 * chat store is present, it then adds every group conversation from Realm. The list is published
 * through the inherited result LiveData. With a store, publishing happens inside the Realm task,
 * and the returned list is the same object that task later fills.
 */
package com.cylevel.youchat.picker.items.loader;

import android.arch.lifecycle.MutableLiveData;
import com.cylevel.youchat.chat.usecase.AsyncUseCase;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.roster.RosterContact;
import com.cylevel.youchat.roster.RosterManager;
import com.cylevel.youchat.picker.items.PickerItem;
import com.cylevel.youchat.picker.items.PickerItemFactory;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class ItemsLoader extends AsyncUseCase<List<PickerItem>, List<String>> {

	private DefaultRealmThread chatStore;
	private RosterManager repository;
	private boolean confirmedOnly;

	public ItemsLoader(Executor executor, RosterManager repository, boolean confirmedOnly, DefaultRealmThread chatStore) {
		this.executor = executor;
		this.repository = repository;
		this.confirmedOnly = confirmedOnly;
		this.chatStore = chatStore;
	}

	@Override
	protected List<PickerItem> doInBackground(List<String> exclusionList) {
		// Captured in a final local so the anonymous Realm consumer can post to it.
		final MutableLiveData<List<PickerItem>> out = result;

		Map<String, RosterContact> pidToContact = repository.getContactsMap();
		List<RosterContact> contacts = repository.getContacts();

		// Each excluded public id is mapped to its contact, and that contact is removed from the
		// list.
		for (String contactPublicId : exclusionList)
			contacts.remove(pidToContact.get(contactPublicId));

		final List<PickerItem> items = new ArrayList<>();
		for (RosterContact contact : contacts) {
			// With confirmedOnly, contacts that are not mutual are dropped.
			if (confirmedOnly && !contact.isMutual()) {
				continue;
			}
			items.add(PickerItemFactory.createFromContact(contact));
		}

		// Without a chat store, only contacts are published.
		if(chatStore == null) {
			result.postValue(items);
			return items;
		}

		chatStore.postAsync(new RealmConsumer() {
			@Override
			public void accept(Realm realm) {

				RealmQuery<Conversation> groupQuery = realm.where(Conversation.class);
				// Only conversations flagged isGroupChat become group items.
				groupQuery.equalTo("isGroupChat", true);

				for (Conversation chat : groupQuery.findAll()) {
					items.add(PickerItemFactory.createFromChat(chat));
				}
				out.postValue(items);
			}
		});
		// This can return before the Realm task has appended the groups.
		return items;
	}
}
