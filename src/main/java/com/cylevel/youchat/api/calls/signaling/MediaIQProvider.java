/*
 * Turns a media IQ element into a MediaIQ: register() binds a new provider to element "media" in
 * namespace "urn:xmpp:yc:avc:0", and parse() walks pull-parser events until the closing media tag.
 * The sid and type attributes come from the opening tag. For the change type, the media kind comes
 * from the "to" attribute; otherwise the target comes from the element's text.
 */
package com.cylevel.youchat.api.calls.signaling;

import com.cylevel.youchat.api.xmpp.calls.IQ.MediaIQ;

import java.io.IOException;
import java.util.Locale;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Media IQ provider.
 *
 */
public class MediaIQProvider extends IQProvider {

    /**
     * Registers this provider for the media IQ into the ProviderManager.
     */
    public static void register() {
        ProviderManager.addIQProvider("media", "urn:xmpp:yc:avc:0", new MediaIQProvider());
    }

    @Override
    public MediaIQ parse(final XmlPullParser parser, final int initialDepth) throws IOException, XmlPullParserException {
        boolean done = false;
        // Default kind; for change requests it is replaced by whatever fromString returns, which
        // may be null.
        MediaIQ.MediaType attr = MediaIQ.MediaType.video;

        String type = "",
                sid = "",
                to = "";

        while (!done) {

            int eventType = parser.getEventType();
            String elementName = parser.getName();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("media".equals(elementName)) {
                        sid = parser.getAttributeValue(null, "sid");
                        type = parser.getAttributeValue(null, "type");

                        // Matches only when the attribute equals the lowercase enum name exactly,
                        // e.g. type="change"; "Change" falls through to the generic branch.
                        if (MediaIQ.Type.change.toString().toLowerCase(Locale.US).equals(type)) {
                            attr = MediaIQ.MediaType.fromString(parser.getAttributeValue(null, "to"));
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    if ("media".equals(elementName)) {
                        done = true;
                    }

                    break;
                case XmlPullParser.TEXT:
                    // Each text event overwrites to, so the value kept is the last text seen
                    // before the closing tag.
                    to = parser.getText();

                    break;
            }

            // Not advancing once done leaves the parser on the closing media tag.
            if (!done) {
                parser.next();
            }
        }

        if (MediaIQ.Type.change.toString().toLowerCase(Locale.US).equals(type)) {
            // A null kind from fromString becomes audio.
            return MediaIQ.create(sid, attr != null ? attr : MediaIQ.MediaType.audio);
        }

        return MediaIQ.create(sid, to, MediaIQ.Type.fromString(type));
    }
}
