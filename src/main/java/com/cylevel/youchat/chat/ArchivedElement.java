/*
 * Defines a Smack extension element named archived, in the namespace urn:xmpp:mam:yc:0, that
 * carries a uid string and a numeric archive id. registerProvider must run before stanzas carrying
 * this element are parsed, so that Smack hands them to the nested provider. The provider builds
 * instances from the start tag's attributes, and toXML writes them back as an empty element.
 */
package com.cylevel.youchat.chat;

import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class ArchivedElement implements ExtensionElement {

    private String uid;
    private long archiveId;

    /**
     * Maps the archived name and namespace pair to the provider in Smack's global ProviderManager,
     * so every connection parses it from then on.
     */
    public static void registerProvider() {
        ProviderManager.addExtensionProvider("archived", "urn:xmpp:mam:yc:0", new ArchivedElementProvider());
    }

    public long getArchiveId() {
        return archiveId;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String getElementName() {
        return "archived";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:mam:yc:0";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(this);
        xml.xmlnsAttribute("urn:xmpp:mam:yc:0");
        // Writes uid to the uid attribute and archiveId to id, the same attributes parse reads
        // back.
        xml.attribute("uid", uid);
        // The long is written as a decimal string, so an archiveId of 42 becomes id="42".
        xml.attribute("id", String.valueOf(archiveId));
        xml.closeEmptyElement();
        return xml;
    }

    private static class ArchivedElementProvider extends ExtensionElementProvider<ArchivedElement> {

        @Override
        public ArchivedElement parse(final XmlPullParser parser, final int initialDepth) {
            final ArchivedElement archivedElement = new ArchivedElement();
            // Stays null when the stanza has no uid attribute.
            archivedElement.uid = parser.getAttributeValue("", "uid");
            final String id = parser.getAttributeValue("", "id");
            // A missing id falls back to the current time in milliseconds. A non-numeric id makes
            // Long.valueOf throw NumberFormatException.
            archivedElement.archiveId = id != null ? Long.valueOf(id) : new Date().getTime();
            return archivedElement;
        }
    }
}
