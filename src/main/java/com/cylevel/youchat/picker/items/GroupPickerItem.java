/*
 * Picker item for a group conversation, built only through fromChat, with no contact, so
 * getContact returns null and the conversation id serves as subtitle.
 */
package com.cylevel.youchat.picker.items;

import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.roster.RosterContact;

class GroupPickerItem implements PickerItem {

    private boolean confirmed;

    private String name, id;

    /**
     * Name, id and confirmed flag are copied once at creation, so the item never reads the
     * Conversation again.
     */
    public static GroupPickerItem fromChat(Conversation chat) {
        GroupPickerItem group = new GroupPickerItem();
        group.name = chat.getName();
        group.id = chat.getId();
        group.confirmed = chat.isConfirmed();

        return group;
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public RosterContact getContact() {
        return null;
    }

    @Override
    public boolean isConfirmed() {
        return confirmed;
    }

    @Override
    public String getSubtitle() {
        return id;
    }
}
