/*
 * Handles the vCard emitted after an owner lookup, on the main thread. It picks a display name,
 * ends the lookup subscription and opens the owner confirmation dialog.
 */
package com.cylevel.youchat.muc.view.mucInfo;

import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.model.Contact;

import io.reactivex.functions.Consumer;

class OwnerResultConsumer implements Consumer<Contact> {
    final OwnerLookupTask lookupTask;

    /**
     * Creates an instance with the given value.
     *
     * @param lookupTask The value to set for the lookupTask field.
     */
    OwnerResultConsumer(OwnerLookupTask lookupTask) {
        this.lookupTask = lookupTask;
    }


    @Override
    public void accept(Contact contact) {
        if (contact == null)
            return;

        String name;

        // An empty name falls back to the JID local part in display form.
        if (StringUtils.isEmpty(contact.getName()))
            name = StringUtils.toDisplayName(org.jxmpp.util.XmppStringUtils.parseLocalpart(lookupTask.jid));
        else
            name = contact.getName();

        // Disposed on the first contact, so later emissions open no further dialogs.
        if (lookupTask.menuListener.adapter.ownerSubscription != null && !lookupTask.menuListener.adapter.ownerSubscription.isDisposed())
            lookupTask.menuListener.adapter.ownerSubscription.dispose();

        lookupTask.menuListener.adapter.showOwnerConfirmDialog(lookupTask.menuListener.context, lookupTask.jid, name);
    }
}
