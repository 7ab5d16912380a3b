package com.cylevel.youchat.muc.repository.remote;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * The archive stamp the server adds to messages it stores: archived in namespace urn:xmpp:mam:tmp,
 * with the archive id (id) and the jid of the archive (by). A new instance has neither and serves
 * as a filter for the element.
 */
public class ArchivedExtension implements ExtensionElement {
    private String id;
    private String by;

    public static void registerProvider() {
        ProviderManager.addExtensionProvider("archived", "urn:xmpp:mam:tmp", new ArchivedProvider());
    }

    public String getId() {
        return id;
    }

    public String getBy() {
        return by;
    }

    @Override
    public String getElementName() {
        return "archived";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:mam:tmp";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("by", by);
        xml.optAttribute("id", id);
        xml.closeEmptyElement();
        return xml;
    }

    private static class ArchivedProvider extends ExtensionElementProvider<ArchivedExtension> {
        @Override
        public ArchivedExtension parse(XmlPullParser parser, int initialDepth) {
            ArchivedExtension extension = new ArchivedExtension();
            extension.id = parser.getAttributeValue("", "id");
            extension.by = parser.getAttributeValue("", "by");
            return extension;
        }
    }
}
