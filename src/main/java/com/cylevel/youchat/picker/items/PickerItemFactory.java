/*
 * Public way to build picker items, since both item classes are package-private: one wraps a
 * contact, the other a group conversation.
 */
package com.cylevel.youchat.picker.items;

import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.roster.RosterContact;

public final class PickerItemFactory {

	public static PickerItem createFromContact(RosterContact contact) {
		return new ContactPickerItem(contact);
	}

	public static PickerItem createFromChat(Conversation chat) {
		return GroupPickerItem.fromChat(chat);
	}
}
