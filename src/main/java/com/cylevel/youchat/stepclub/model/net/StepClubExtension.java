/*
 * Carries a step club event inside XMPP stanzas as a yc element in the urn:yc:message:sc:0
 * namespace, holding the event type, game id, start and end text and a list of players. toXML
 * writes the element and StepClubExtensionProvider reads it back. register installs the provider
 * with Smack's ProviderManager and must run before incoming stanzas can be parsed into this class.
 * Apart from the type setter, the fields get their values only from the parser, which sets them
 * directly.
 */
package com.cylevel.youchat.stepclub.model.net;

import com.cylevel.youchat.stepclub.StepClubPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StepClubExtension implements ExtensionElement {
    private String id;
    private String type;
    private String starts;
    private String ends;

    /**
     * Starts empty and is replaced as a whole when a ps element is parsed.
     */
    private List<StepClubPlayer> players = new ArrayList<>();

    public StepClubExtension() {

    }

    public static void register() {
        ProviderManager.addExtensionProvider("yc", "urn:yc:message:sc:0", new StepClubExtensionProvider());
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getStarts() {
        return starts;
    }

    public String getEnds() {
        return ends;
    }

    public List<StepClubPlayer> getPlayers() {
        return players;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getElementName() {
        return "yc";
    }

    @Override
    public String getNamespace() {
        return "urn:yc:message:sc:0";
    }

    /**
     * Writes yc with a type attribute, then sc holding id, starts, ends and a ps list of empty p
     * elements, repeating the namespace on sc. id is left out when null, while starts and ends are
     * always written. No pos attribute is written, so a player that is sent and parsed back gets
     * the default position 20.
     */
    @Override
    public CharSequence toXML() {
        XmlStringBuilder sb = new XmlStringBuilder();
        sb.halfOpenElement(this).xmlnsAttribute(getNamespace()).attribute("type", type).rightAngleBracket();

        sb.halfOpenElement("sc").xmlnsAttribute(getNamespace()).rightAngleBracket();

        sb.optElement("id", id);
        sb.element("starts", starts);
        sb.element("ends", ends);

        sb.openElement("ps");

        for (StepClubPlayer player : players) {
            sb.halfOpenElement("p");
            sb.attribute("steps", player.getSteps());
            sb.attribute("member_id", player.getMemberId());
            // is_new carries isJoined and abey_a carries the abey amount, both as text.
            sb.attribute("is_new", String.valueOf(player.isJoined()));
            sb.attribute("abey_a", String.valueOf(player.getAbeyAmount()));
            sb.closeEmptyElement();
        }

        sb.closeElement("ps");

        sb.closeElement("sc");
        sb.closeElement(this);

        return sb;
    }

    public static class StepClubExtensionProvider extends ExtensionElementProvider<StepClubExtension> {
        /**
         * Takes the type attribute from the root start tag, then reads tokens until an end tag at
         * the starting depth or the document end, handing each sc element in the namespace to
         * parseSc. Other elements are passed over.
         */
        @Override
        public StepClubExtension parse(XmlPullParser pp, int depth) throws IOException, XmlPullParserException, org.jivesoftware.smack.SmackException {

            StepClubExtension extension = new StepClubExtension();
            extension.type = pp.getAttributeValue("", "type");

            String localName;
            String namespace;

            boolean finished = false;

            do {
                int token = pp.next();
                localName = pp.getName();
                namespace = pp.getNamespace();

                switch (token) {
                    case XmlPullParser.END_DOCUMENT:
                        return extension;

                    case XmlPullParser.START_TAG:
                        if ("sc".equals(localName) && "urn:yc:message:sc:0".equals(namespace)) {
                            parseSc(pp, pp.getDepth(), extension);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Only the end tag at the depth passed in, which is the root's own, stops
                        // the loop; inner end tags are ignored.
                        if (pp.getDepth() == depth) {
                            finished = true;
                        }

                        break;
                }

            } while (!finished);

            return extension;
        }

        /**
         * Reads the children of sc until its end tag. id, starts and ends take their text through
         * nextText, ps goes to parsePlayers, and other tags are passed over.
         */
        private void parseSc(XmlPullParser pp, int depth, StepClubExtension extension) throws IOException, XmlPullParserException {
            while (true) {
                int token = pp.next();
                String localName = pp.getName();

                switch (token) {
                    case XmlPullParser.START_TAG:
                        // A start tag always has a name, so switching on it cannot meet null.
                        switch (localName) {
                            case "ps":
                                parsePlayers(pp, pp.getDepth(), extension);
                                break;

                            case "id":
                                extension.id = pp.nextText();
                                break;

                            case "starts":
                                extension.starts = pp.nextText();
                                break;

                            case "ends":
                                extension.ends = pp.nextText();
                                break;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if ("sc".equals(localName)) {
                            return;
                        }
                        break;
                }
            }
        }

        /**
         * Collects each p element into a new list and stores it on the extension when the ps end
         * tag is reached, so an empty ps yields an empty list.
         */
        private void parsePlayers(XmlPullParser pp, int depth, StepClubExtension extension) throws IOException, XmlPullParserException {
            List<StepClubPlayer> players = new ArrayList<>();

            while (true) {
                int token = pp.next();
                String localName = pp.getName();

                switch (token) {
                    case XmlPullParser.START_TAG:
                        if ("p".equals(localName)) {
                            String strSteps = pp.getAttributeValue("", "steps");
                            String memberId = pp.getAttributeValue("", "member_id");
                            String strIsNew = pp.getAttributeValue("", "is_new");
                            String strReceived = pp.getAttributeValue("", "abey_a");
                            String strPosition = pp.getAttributeValue("", "pos");

                            // steps is required: a missing or non-numeric value makes
                            // Integer.valueOf throw NumberFormatException. Missing is_new, abey_a
                            // and pos default to false, 0 and 20. For example, a p with steps 150
                            // and member_id m1 becomes a player with 150 steps, not new, 0
                            // received and position 20.
                            int steps = Integer.valueOf(strSteps);
                            boolean isNew = strIsNew != null ? Boolean.valueOf(strIsNew) : false;
                            int received = strReceived != null ? Integer.valueOf(strReceived) : 0;
                            int position = strPosition != null ? Integer.valueOf(strPosition) : 20;

                            StepClubPlayer player = StepClubPlayer.create(
                                    memberId,
                                    steps,
                                    isNew,
                                    received,
                                    position
                            );

                            players.add(player);
                        }
                        break;

                    // End tags other than ps, such as the end of a p, fall through and are
                    // ignored.
                    case XmlPullParser.END_TAG:
                        if ("ps".equals(localName)) {
                            extension.players = players;
                            return;
                        }
                }
            }
        }
    }
}
