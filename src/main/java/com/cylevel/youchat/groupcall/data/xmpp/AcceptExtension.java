/*
 * Models the accept signal a member sends on joining a group call. It adds no attributes of its
 * own, so it is written as the sid attribute plus one participant child per jid, and its
 * registered provider rebuilds it from received XML.
 */
package com.cylevel.youchat.groupcall.data.xmpp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A member joined a group call: accept in urn:xmpp:yc:avc:1 with the session id and the
 * participants.
 */
public class AcceptExtension extends GroupCallExtension {
    public static final String ELEMENT = "accept";

    public AcceptExtension(String sessionId, List<String> participants) {
        super(sessionId, participants);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new Provider<AcceptExtension>() {
            @Override
            AcceptExtension create(Map<String, String> attributes, LinkedHashMap<String, Boolean> participants) {
                // The presenter flags are dropped and only the jids are kept, in element order; a
                // jid listed twice appears once, since the map keys are unique.
                return new AcceptExtension(attributes.get("sid"), new ArrayList<>(participants.keySet()));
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
