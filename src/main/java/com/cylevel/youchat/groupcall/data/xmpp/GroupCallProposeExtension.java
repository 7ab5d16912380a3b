package com.cylevel.youchat.groupcall.data.xmpp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A group call offered to the room's members: propose in urn:xmpp:yc:avc:1 with the session id,
 * the conference join key (jk), the call type and the invited participants.
 */
public class GroupCallProposeExtension extends GroupCallExtension {
    public static final String ELEMENT = "propose";

    private final String joinKey;
    private final GroupCallType type;

    public GroupCallProposeExtension(String sessionId, String joinKey, List<String> participants, GroupCallType type) {
        super(sessionId, participants);
        this.joinKey = joinKey;
        this.type = type;
    }

    /**
     * The namespace of the group call signals other than the invite.
     */
    public static String namespace() {
        return NAMESPACE;
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new Provider<GroupCallProposeExtension>() {
            @Override
            GroupCallProposeExtension create(Map<String, String> attributes, LinkedHashMap<String, Boolean> participants) {
                return new GroupCallProposeExtension(attributes.get("sid"), attributes.get("jk"),
                        new ArrayList<>(participants.keySet()), GroupCallType.parse(attributes.get("callType")));
            }
        });
    }

    public String getJoinKey() {
        return joinKey;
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
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }
}
