package com.cylevel.youchat.muc.repository.remote;

import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Registers the providers of the group chat's own elements: headline events, the server's error
 * text and direct invitations (jabber:x:conference, in place of Smack's own provider).
 */
public class MucXmppRegistrar {
    public static void registerProvider() {
        MucHeadlineExtension.registerProvider();
        LangTextExtension.register();
        ProviderManager.addExtensionProvider("x", "jabber:x:conference", new ConferenceInviteExtension.ConferenceInviteProvider());
    }
}
