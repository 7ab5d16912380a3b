package com.cylevel.youchat.groupcall.data.xmpp;

import com.cylevel.youchat.muc.MucMember;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A group call signal sent to the call's room: an element in urn:xmpp:yc:avc:1 (propose, accept,
 * end, delete) or urn:xmpp:yc:avc:2 (invite) with the call's session id (sid), its own attributes,
 * and one participant child per member jid. The attribute names are those of the group call
 * pushes: sid, jk, callType, reason.
 */
public abstract class GroupCallExtension implements ExtensionElement {
    public static final String NAMESPACE = "urn:xmpp:yc:avc:1";
    public static final String INVITE_NAMESPACE = "urn:xmpp:yc:avc:2";

    private final String sessionId;
    private final List<String> participants;

    GroupCallExtension(String sessionId, List<String> participants) {
        this.sessionId = sessionId;
        this.participants = participants == null ? new ArrayList<String>() : participants;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<String> getParticipants() {
        return participants;
    }

    /**
     * The participants as group members (affiliation 2, member), for the call's history entry.
     */
    public List<MucMember> getRoomJids() {
        List<MucMember> members = new ArrayList<>();
        for (String jid : participants) {
            members.add(new MucMember(jid, 2));
        }
        return members;
    }

    /**
     * Writes the attributes after sid.
     */
    abstract void addAttributes(XmlStringBuilder xml);

    /**
     * Writes one participant child.
     */
    void addParticipant(XmlStringBuilder xml, String jid) {
        xml.halfOpenElement("participant");
        xml.attribute("jid", jid);
        xml.closeEmptyElement();
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("sid", sessionId);
        addAttributes(xml);
        xml.rightAngleBracket();
        for (String jid : participants) {
            addParticipant(xml, jid);
        }
        xml.closeElement(this);
        return xml;
    }

    /**
     * Reads the element's attributes and its participant children (jid and the presenter flag)
     * and hands them to create.
     */
    abstract static class Provider<E extends GroupCallExtension> extends ExtensionElementProvider<E> {
        abstract E create(Map<String, String> attributes, LinkedHashMap<String, Boolean> participants);

        @Override
        public E parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            Map<String, String> attributes = new LinkedHashMap<>();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            LinkedHashMap<String, Boolean> participants = new LinkedHashMap<>();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG && "participant".equals(parser.getName())) {
                    String jid = parser.getAttributeValue("", "jid");
                    if (jid != null) {
                        participants.put(jid, Boolean.parseBoolean(parser.getAttributeValue("", "presenter")));
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    return create(attributes, participants);
                }
            }
        }
    }
}
