package com.cylevel.youchat.muc.repository.remote;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.muc.provider.MUCAdminProvider;
import org.jivesoftware.smackx.muc.provider.MUCOwnerProvider;

/**
 * Registers the providers of the group IQs whose answers the app reads: the admin and owner
 * queries behind the member, admin and owner lists.
 */
public class MucIqRegistrar {
    public static void registerProvider() {
        ProviderManager.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
        ProviderManager.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());
    }
}
