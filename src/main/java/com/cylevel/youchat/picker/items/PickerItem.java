/*
 * Common view of a selectable entry, either a contact or a group chat.
 */
package com.cylevel.youchat.picker.items;

import com.cylevel.youchat.roster.RosterContact;

public interface PickerItem {

	boolean isGroup();

	String getDisplayName();

	RosterContact getContact();

	boolean isConfirmed();

	String getSubtitle();
}
