package com.cylevel.youchat.api.xmpp.extensions.registry;

import com.cylevel.youchat.api.xmpp.packet.extensions.DataExtension;

import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Registers the provider of the app's message data element, so incoming messages carry a parsed
 * DataExtension. Must run before such stanzas are parsed.
 */
public class ApiXmppRegistrar {
    public static void register() {
        ProviderManager.addExtensionProvider(DataExtension.ELEMENT, DataExtension.NAMESPACE, new DataExtension.Provider());
    }
}
