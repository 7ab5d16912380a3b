/*
 * Carries a profile version string in presence stanzas. Once registerProvider has run,
 * fromPresence returns the typed element, and toXML writes the same string back as element text,
 * so a sent value is read back unchanged.
 */
package com.cylevel.youchat.api.vcard;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Presence element vcard in namespace urn:yc:vcard:data. Its text is the profile's version tag,
 * "version/hash" as CardVersion makes and parses it, so contacts know when to fetch the vCard.
 */
public class VCardVersionExtension implements ExtensionElement {
    public static final String ELEMENT = "vcard";
    public static final String NAMESPACE = "urn:yc:vcard:data";

    private final String version;

    public VCardVersionExtension(String version) {
        this.version = version;
    }

    /**
     * Registration is global in Smack's ProviderManager and replaces any earlier provider for this
     * element and namespace, so call it before presences arrive so that their vcard elements parse
     * into this class.
     */
    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new VCardVersionProvider());
    }

    /**
     * The presence's element, or null when it carries none.
     */
    public static VCardVersionExtension fromPresence(Presence presence) {
        return presence.getExtension(ELEMENT, NAMESPACE);
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // Closes the start tag so the version follows as text; escaping keeps < or & from breaking
        // the XML, e.g. "2/a&b" is written as 2/a&amp;b.
        xml.rightAngleBracket();
        xml.escape(version);
        xml.closeElement(this);
        return xml;
    }

    private static class VCardVersionProvider extends ExtensionElementProvider<VCardVersionExtension> {
        @Override
        public VCardVersionExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // nextText returns the element's text and leaves the parser on its end tag, where
            // Smack expects a provider to stop.
            return new VCardVersionExtension(parser.nextText());
        }
    }
}
