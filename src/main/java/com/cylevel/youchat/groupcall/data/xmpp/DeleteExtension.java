/*
 * Models the delete signal that names members removed from a group call. With no attributes beyond
 * sid, it is written as sid plus one participant child per jid. registerProvider must run before
 * delete elements in urn:xmpp:yc:avc:1 can be parsed into this type.
 */
package com.cylevel.youchat.groupcall.data.xmpp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Members removed from a group call by its initiator: delete in urn:xmpp:yc:avc:1 with the session
 * id and the removed participants.
 */
public class DeleteExtension extends GroupCallExtension {
    public static final String ELEMENT = "delete";

    public DeleteExtension(String sessionId, List<String> participants) {
        super(sessionId, participants);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new Provider<DeleteExtension>() {
            @Override
            DeleteExtension create(Map<String, String> attributes, LinkedHashMap<String, Boolean> participants) {
                // A jid listed twice in the element is kept once, because the participants are
                // taken from the keys of the parsed map.
                return new DeleteExtension(attributes.get("sid"), new ArrayList<>(participants.keySet()));
            }
        });
    }

    @Override
    void addAttributes(XmlStringBuilder xml) {
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }
}
