/*
 * Parses a candidate IQ element in the call namespace into an ICECandidateIQ, reading the session
 * id, type, line index and mid from attributes and the candidate string from the element's text.
 */
package com.cylevel.youchat.api.calls.signaling;

import com.cylevel.youchat.api.xmpp.calls.IQ.ICECandidateIQ;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.ParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CandidateIqProvider extends IQProvider {
    public static void register() {
        ProviderManager.addIQProvider("candidate", "urn:xmpp:yc:avc:0", new CandidateIqProvider());
    }

    @Override
    public ICECandidateIQ parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        String id = "";
        // -1 stands for a missing or unparsable mLineIndex attribute. The string defaults are
        // overwritten at the start tag, and getAttributeValue returns null for an attribute that
        // is absent.
        int lineIndex = -1;
        String mid = "";
        String candiate = "";
        String type = "";

        boolean done = false;

        // Walks pull events from the current position. If several text events come before the end
        // tag, the last one wins.
        while (!done) {
            int eventType = parser.getEventType();
            String name = parser.getName();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("candidate".equals(name)) {
                        id = parser.getAttributeValue(null, "sid");
                        type = parser.getAttributeValue(null, "type");
                        lineIndex = ParserUtils.getIntegerAttribute(parser, "mLineIndex", -1);
                        mid = parser.getAttributeValue(null, "mid");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("candidate".equals(name)) {
                        done = true;
                    }
                    break;
                case XmlPullParser.TEXT:
                    candiate = parser.getText();
            }
            // The parser does not advance after the closing candidate tag, so it is left on that
            // end tag for Smack to continue from.
            if (!done) {
                parser.next();
            }
        }

        ICECandidateIQ ret = new ICECandidateIQ(id, lineIndex, mid, candiate, ICECandidateIQ.Type.fromString(type));

        return ret;
    }
}
