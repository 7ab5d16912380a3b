/*
 * Wraps a RosterContact as a non-group picker item; its title comes from the contact's getUser and
 * its subtitle from the contact's display name.
 */
package com.cylevel.youchat.picker.items;

import com.cylevel.youchat.roster.RosterContact;

class ContactPickerItem implements PickerItem {
    RosterContact contact;

    public ContactPickerItem(RosterContact contact) {
        this.contact = contact;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public String getDisplayName() {
        return contact.getUser();
    }

    @Override
    public RosterContact getContact() {
        return contact;
    }

    @Override
    public boolean isConfirmed() {
        // Contact items always report themselves unconfirmed, whatever the contact's state.
        return false;
    }

    @Override
    public String getSubtitle() {
        return contact.getDisplayName();
    }
}
