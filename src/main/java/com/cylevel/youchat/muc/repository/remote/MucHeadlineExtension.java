/*
 * Carries a group-chat headline payload: an info element with a uid and sent time, and a headline
 * holding one event with a type, an actor and member items. fromMessage builds it from a
 * ChatMessage so toXML can send it. HeadlineProvider, registered by registerProvider, rebuilds it
 * from incoming XML by walking info and headline and filling the private fields. Event links each
 * type string used in XML to a string resource id for display, and Event.parse does the lookup
 * from string to constant.
 */
package com.cylevel.youchat.muc.repository.remote;

import com.cylevel.youchat.R;
import com.cylevel.youchat.message.ChatMessage;
import com.cylevel.youchat.message.MucOccupant;
import com.cylevel.youchat.muc.MucMember;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MucHeadlineExtension implements ExtensionElement {
    private String actor;
    /**
     * The list starts empty and non-null so fromMessage and parseEvent can append members
     * directly.
     */
    private List<MucMember> items = new ArrayList<MucMember>();
    private String uid;
    private String sentTime;
    private Event event;

    public static void registerProvider() {
        ProviderManager.addExtensionProvider("yc", "urn:yc:message:headline:0", new HeadlineProvider());
    }

    /**
     * Returns null when the message's affiliation string matches no Event; members are converted
     * before that check, so that work is discarded in that case.
     */
    public static MucHeadlineExtension fromMessage(ChatMessage message) {
        MucHeadlineExtension messageHeadline = new MucHeadlineExtension();

        for (MucOccupant occupant : message.getParts()) {
            messageHeadline.items.add(MucMember.fromApi(occupant));
        }

        Event event = Event.parse(message.getMucAffiliation());
        if (event == null) {
            return null;
        }

        messageHeadline.event = event;
        messageHeadline.uid = message.getMessageId();
        // The time is stored as its decimal millisecond value, e.g. 1500 ms after the epoch
        // becomes "1500".
        messageHeadline.sentTime = String.valueOf(message.getReceivedAt().getTime());
        messageHeadline.actor = message.getErrorMessage();

        return messageHeadline;
    }

    public String getActor() {
        return actor;
    }

    public List<MucMember> getItems() {
        return items;
    }

    public Event getEvent() {
        return event;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String getElementName() {
        return "yc";
    }

    @Override
    public String getNamespace() {
        return "urn:yc:message:headline:0";
    }

    /**
     * Writes yc, then an empty info, then headline wrapping event and its items. event must be
     * set, since its xmlType is read unconditionally, and an instance parsed without a recognised
     * event has none.
     */
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();

        xml.halfOpenElement(this);
        xml.xmlnsAttribute("urn:yc:message:headline:0");

        xml.rightAngleBracket();

        xml.halfOpenElement("info");
        // info and headline are placed in the jabber:client namespace, while event uses its own
        // namespace below.
        xml.xmlnsAttribute("jabber:client");
        xml.attribute("uid", uid);
        xml.attribute("sent", sentTime);
        xml.closeEmptyElement();

        xml.halfOpenElement("headline");
        xml.xmlnsAttribute("jabber:client");
        xml.rightAngleBracket();

        xml.halfOpenElement("event");
        xml.xmlnsAttribute("yc:xmpp:muc:event:0");
        xml.attribute("type", event.xmlType);
        xml.attribute("actor", actor);
        xml.rightAngleBracket();

        // One empty item is written per member, in list order; an empty list gives an event with
        // no children.
        for (MucMember member : items) {
            xml.halfOpenElement("item");
            xml.attribute("jid", member.getJid());
            xml.attribute("affiliation", member.getAffiliationName());
            xml.closeEmptyElement();
        }

        // Closing runs in reverse of opening: event, headline, then the outer yc element.
        xml.closeElement("event");
        xml.closeElement("headline");
        xml.closeElement(this);

        return xml;
    }

    /**
     * Each constant pairs a string resource id for display text with the type string used in XML;
     * parse maps that string back to the constant.
     */
    public enum Event {
        CREATE(R.string.muc_created, "muc_create"),

        INVITE(R.string.muc_added, "muc_invite"),

        ENTER(R.string.muc_joined, "muc_enter"),

        KICK(R.string.muc_removed, "muc_kick"),

        LEAVE(R.string.muc_left, "muc_leave"),

        CHANGE_OWNER(R.string.muc_changed_owner, "muc_change_owner"),

        ADD_ADMIN(R.string.muc_add_admin, "muc_add_admin"),

        REMOVE_ADMIN(R.string.muc_remove_admin, "muc_remove_admin"),

        GROUP_CALL_ENDED(R.string.group_call_ended_headline, "group_call_ended"),

        GROUP_CALL_MISSED(R.string.group_call_missed_headline, "group_call_missed");

        private int messageResourceId;
        private String xmlType;

        Event(int messageResourceId, String xmlType) {
            this.messageResourceId = messageResourceId;
            this.xmlType = xmlType;
        }

        /**
         * Matches the type string exactly and case-sensitively; an unknown string gives null, and
         * a null string makes the switch throw NullPointerException.
         */
        static Event parse(String type) {
            switch (type) {
                case "muc_create":
                    return CREATE;
                case "muc_invite":
                    return INVITE;
                case "muc_enter":
                    return ENTER;
                case "muc_kick":
                    return KICK;
                case "muc_leave":
                    return LEAVE;
                case "muc_change_owner":
                    return CHANGE_OWNER;
                case "muc_add_admin":
                    return ADD_ADMIN;
                case "muc_remove_admin":
                    return REMOVE_ADMIN;
                case "group_call_ended":
                    return GROUP_CALL_ENDED;
                case "group_call_missed":
                    return GROUP_CALL_MISSED;
                default:
                    return null;
            }
        }

        public int getMessageResourceId() {
            return messageResourceId;
        }

        public String getXmlType() {
            return xmlType;
        }
    }

    static class HeadlineProvider extends ExtensionElementProvider<MucHeadlineExtension> {
        /**
         * A null namespace means each attribute is matched by name only; MucMember.fromAffiliation
         * turns the pair into a member.
         */
        private MucMember parseItem(XmlPullParser parser) {
            String affiliation = parser.getAttributeValue(null, "affiliation");
            String jid = parser.getAttributeValue(null, "jid");
            return MucMember.fromAffiliation(jid, affiliation);
        }

        private void parseEvent(XmlPullParser parser, MucHeadlineExtension messageHeadline) throws IOException, XmlPullParserException {
            String name = parser.getName();
            String namespace = parser.getNamespace();
            // Anything other than the event element in its namespace is ignored, leaving the
            // headline's content for the outer loop to pass over.
            if (!"event".equals(name) || !"yc:xmpp:muc:event:0".equals(namespace)) {
                return;
            }

            Event parsedEvent = Event.parse(parser.getAttributeValue(null, "type"));
            // An unknown type leaves event, actor and items unset; the item tags are then passed
            // over by the outer loop, which acts only on info and headline.
            if (parsedEvent == null) {
                return;
            }
            messageHeadline.event = parsedEvent;
            messageHeadline.actor = parser.getAttributeValue(null, "actor");
            // This is the depth of the event start tag; its matching end tag reports the same
            // depth, so the loop stops there and not at the deeper item end tags.
            int initialDepth = parser.getDepth();

            while (true) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        // Items are collected at any depth under event; other start tags are
                        // passed over.
                        if (parser.getName().equals("item")) {
                            MucMember item = parseItem(parser);
                            messageHeadline.items.add(item);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getDepth() == initialDepth) {
                            return;
                        }
                }
            }
        }

        /**
         * Only attributes are read; the parser stays on the info start tag, and the outer loop
         * later meets its end tag.
         */
        private void parseInfo(XmlPullParser parser, MucHeadlineExtension messageHeadline) {
            messageHeadline.uid = parser.getAttributeValue(null, "uid");
            messageHeadline.sentTime = parser.getAttributeValue(null, "sent");
        }

        @Override
        public MucHeadlineExtension parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            MucHeadlineExtension messageXhtmlRich = new MucHeadlineExtension();

            while (true) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        parser.getNamespace();

                        switch (name) {
                            case "info":
                                parseInfo(parser, messageXhtmlRich);
                                break;
                            case "headline":
                                // Steps from the headline start tag to the very next event, which
                                // parseEvent expects to be the event start tag; if text comes
                                // first, its guard rejects it and no event is read.
                                parser.next();
                                parseEvent(parser, messageXhtmlRich);
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // initialDepth is the depth of the yc element, so only its own end tag
                        // ends parsing; the end tags of info, headline and event are deeper.
                        if (parser.getDepth() == initialDepth) {
                            return messageXhtmlRich;
                        }
                }
            }
        }
    }
}
