/*
 * Finds a message stanza nested inside event, items and item wrappers and hands it to
 * PacketParserUtils.parseMessage. Each skipped start tag costs one recursive call. lastElement
 * carries the previous wrapper name between calls, so one instance holds state across a parse and
 * resets it only after a match.
 */
package com.cylevel.youchat.muc.repository.remote;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.Provider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MessageParser extends Provider<Message> {
    private String lastElement;

    MessageParser() {
        lastElement = "";
    }

    @Override
    public Message parse(XmlPullParser parser, int initialDepth) throws IOException, SmackException, XmlPullParserException {
        int event = parser.getEventType();
        if (event == XmlPullParser.START_DOCUMENT) {
            parser.next();
            return parse(parser, initialDepth);
        }

        String name = parser.getName();

        if (event == XmlPullParser.START_TAG) {
            if (name.equals("event") || name.equals("items") || name.equals("item")) {
                lastElement = name;
                parser.next();
                return parse(parser, initialDepth);
            } else if (name.equals("message")) {
                // Only a message directly inside an item is the wrapped one
                if (!lastElement.equals("item")) {
                    // For message > event > items > item > message, the outer message only sets
                    // lastElement, and the inner one, seen right after item, is parsed.
                    lastElement = name;
                    parser.next();
                    return parse(parser, initialDepth);
                }

                lastElement = "";
                return PacketParserUtils.parseMessage(parser);
            }
        }


        // Any other tag, and any text or end-tag event (where getName may be null), ends the
        // search with null.
        return null;
    }
}
