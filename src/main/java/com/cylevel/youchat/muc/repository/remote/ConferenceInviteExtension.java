/*
 * Models and parses the jabber:x:conference x element, an empty element whose jid and reason
 * attributes carry a group-chat invitation. ConferenceInviteProvider builds an instance from those
 * attributes and trims the reason on the way in, while toXML writes the stored values unchanged.
 */
package com.cylevel.youchat.muc.repository.remote;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConferenceInviteExtension implements ExtensionElement {
    private final String jid;
    private final String reason;

    public ConferenceInviteExtension(String jid, String reason) {
        this.jid = jid;
        this.reason = reason;
    }

    public String getJid() {
        return jid;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "jabber:x:conference";
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("jid", getJid());
        xml.attribute("reason", getReason());
        xml.closeEmptyElement();
        return xml;
    }

    public static class ConferenceInviteProvider extends ExtensionElementProvider<ConferenceInviteExtension> {

        @Override
        public ConferenceInviteExtension parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            // Attributes are looked up with the empty namespace; a missing attribute yields null,
            // which is passed into the extension as is.
            String jid = parser.getAttributeValue("", "jid");
            String reason = parser.getAttributeValue("", "reason");
            // Drop the first 13 characters of the reason
            if (reason != null && reason.length() > 13) {
                // Only reasons longer than 13 characters are cut: a 20-character reason keeps its
                // last 7, while one of exactly 13 stays whole instead of becoming empty.
                reason = reason.substring(13);
            }

            // The element is empty, so one next() moves from its start tag to its end tag, which
            // is where a provider is expected to leave the parser.
            parser.next();
            return new ConferenceInviteExtension(jid, reason);
        }
    }
}
