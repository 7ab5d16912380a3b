/*
 * Reads and writes a text element in a custom stanza-error namespace that carries a language tag
 * and plain text. register() must run before incoming stanzas are parsed so Smack hands these
 * elements to LangTextProvider. The provider fills the private fields directly because the class
 * has no setters, and toXML writes the same two values back.
 */
package com.cylevel.youchat.muc.repository.remote;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LangTextExtension implements ExtensionElement {
    private String lang;
    private String text;

    public static void register() {
        // The element name and namespace here match getElementName and getNamespace, so parsed and
        // written elements share one key.
        ProviderManager.addExtensionProvider("text", "ej:urn:ietf:params:xml:ns:xmpp-stanzas", new LangTextProvider());
    }

    public String getText() {
        return text;
    }

    @Override
    public String getElementName() {
        return "text";
    }

    @Override
    public String getNamespace() {
        return "ej:urn:ietf:params:xml:ns:xmpp-stanzas";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(this);
        // The namespace is written explicitly because this builder was created without the
        // element, so halfOpenElement alone writes only the tag name.
        xml.xmlnsAttribute("ej:urn:ietf:params:xml:ns:xmpp-stanzas");
        xml.xmllangAttribute(lang);
        xml.rightAngleBracket();
        xml.escape(text);
        xml.closeElement(this);
        return xml;
    }


    static class LangTextProvider extends ExtensionElementProvider<LangTextExtension> {
        private static String parseLang(XmlPullParser parser) {
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String name = parser.getAttributeName(i);
                // Depending on whether the parser splits prefixes, xml:lang arrives either as one
                // name or as name lang with prefix xml. Both forms are accepted, the first match
                // wins, and the result is null when neither is present.
                if ("xml:lang".equals(name) || ("lang".equals(name) && "xml".equals(parser.getAttributePrefix(i)))) {
                    return parser.getAttributeValue(i);
                }
            }
            return null;
        }

        @Override
        public LangTextExtension parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            LangTextExtension messageXhtml = new LangTextExtension();

            messageXhtml.lang = parseLang(parser);
            // nextText returns the element's text and leaves the parser on the closing tag; an
            // empty element gives an empty string, and a child element makes it throw.
            messageXhtml.text = parser.nextText();

            return messageXhtml;
        }
    }
}
