/*
 * Observable header model holding the contact address and the empty flag; the static binder turns
 * the address into a display name.
 */
package com.cylevel.youchat.calls.ui.history.details;

import android.databinding.BaseObservable;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

public class CallDetailsHeader extends BaseObservable {

    public String contactId;
    public boolean empty;

    CallDetailsHeader(String contactId) {
        this.contactId = contactId;
    }

    /**
     * The name comes from the cached vCard if there is one. Otherwise it is the local part of the
     * address passed through toDisplayName (for "alice@host" that is "alice"). An empty address
     * gives the unknown-caller string.
     */
    public static void bindContactName(TextView view, CallDetailsHeader header) {
        String name;
        if (!StringUtils.isEmpty(header.contactId)) {
            Contact contactItem = VCardRepositoryProvider.getRepository()
                    .getCached(header.contactId);

            if (contactItem != null) {
                name = contactItem.getName();
            } else {
                name = StringUtils.toDisplayName(org.jxmpp.util.XmppStringUtils.parseLocalpart(header.contactId));
            }
        } else {
            name = view.getContext().getString(R.string.who_unknown);
        }
        view.setText(name);
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
        // Notifies bound views that this property changed so they read the new empty state.
        notifyPropertyChanged(33);
    }
}
