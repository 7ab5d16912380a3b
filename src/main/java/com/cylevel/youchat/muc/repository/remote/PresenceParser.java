/*
 * Skips the document start and the message, event, items and item wrappers, one recursive call at
 * a time, until it reaches a presence start tag, which PacketParserUtils.parsePresence then reads.
 * Unlike MessageParser it keeps no state, so wrapper order is not checked. Any other tag or
 * non-start event returns null.
 */
package com.cylevel.youchat.muc.repository.remote;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.Provider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class PresenceParser extends Provider<Presence> {
    @Override
    public Presence parse(XmlPullParser parser, int initialDepth) throws IOException, SmackException, XmlPullParserException {
        int event = parser.getEventType();

        if (event != XmlPullParser.START_DOCUMENT) {
            String name = parser.getName();
            if (event != XmlPullParser.START_TAG) {
                return null;
            }
            if (!(name.equals("message") || name.equals("event") || name.equals("items") || name.equals("item"))) {
                if (name.equals("presence")) {
                    return PacketParserUtils.parsePresence(parser);
                }
                return null;
            }
        }

        // Skip wrapper elements until the presence element is reached
        parser.next();
        // For message > event > items > item > presence, starting on message, the presence is
        // parsed on the fifth call.
        return parse(parser, initialDepth);
    }
}
