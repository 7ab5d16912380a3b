/*
 * Models the invite signal for members added to a running group call, the only signal in
 * urn:xmpp:yc:avc:2. Unlike the other signals, it carries a presenter flag per participant. The
 * constructor builds the participant list from the flag map's keys, and the overridden
 * addParticipant writes each flag back into its participant child, so the map and the list always
 * describe the same members.
 */
package com.cylevel.youchat.groupcall.data.xmpp;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.util.ArrayList;

/**
 * Members invited into a running group call: invite in urn:xmpp:yc:avc:2 with the session id, the
 * conference join key (jk), the call type and each participant with its presenter flag.
 */
public class InviteExtension extends GroupCallExtension {
    public static final String ELEMENT = "invite";

    private final String joinKey;
    private final HashMap<String, Boolean> presenters;
    private final GroupCallType type;

    public InviteExtension(String sessionId, String joinKey, HashMap<String, Boolean> presenters, GroupCallType type) {
        // presenters must not be null. The participant order is the map's iteration order:
        // document order for a parsed invite, hash order for a plain HashMap.
        super(sessionId, new ArrayList<>(presenters.keySet()));
        this.joinKey = joinKey;
        this.presenters = presenters;
        this.type = type;
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT, INVITE_NAMESPACE, new Provider<InviteExtension>() {
            @Override
            InviteExtension create(Map<String, String> attributes, LinkedHashMap<String, Boolean> participants) {
                return new InviteExtension(attributes.get("sid"), attributes.get("jk"), participants,
                        GroupCallType.parse(attributes.get("callType")));
            }
        });
    }

    public String getJoinKey() {
        return joinKey;
    }

    public HashMap<String, Boolean> getPresenters() {
        return presenters;
    }

    public GroupCallType getType() {
        return type;
    }

    @Override
    void addAttributes(XmlStringBuilder xml) {
        xml.optAttribute("jk", joinKey);
        xml.optAttribute("callType", type);
    }

    @Override
    void addParticipant(XmlStringBuilder xml, String jid) {
        xml.halfOpenElement("participant");
        xml.attribute("jid", jid);
        // A jid that is missing from the map, or mapped to null or false, is written as presenter
        // false.
        xml.attribute("presenter", String.valueOf(Boolean.TRUE.equals(presenters.get(jid))));
        xml.closeEmptyElement();
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return INVITE_NAMESPACE;
    }
}
