/*
 * Carries message text as its own extension element in both directions: toXML writes the text,
 * escaped, inside a text element in its namespace, and the nested provider parses that same
 * element back into a TextStanza. registerProvider must run before incoming packets are parsed for
 * Smack to hand such elements to the provider. It is separate from StanzaBase and has no info or
 * self-disp parts.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TextStanza implements ExtensionElement {

    private String text;

    /**
     * Provider that parses incoming TextStanza XMPP extensions.
     */
    private static class TextStanzaProvider extends ExtensionElementProvider<TextStanza> {
        @Override
        public TextStanza parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            TextStanza text = new TextStanza();
            boolean done = false;
            while (!done) {
                int eventType = parser.getEventType();
                String name = parser.getName();
                String namespace = parser.getNamespace();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("text".equals(name) && "urn:yc:msg:txt:0".equals(namespace)) {
                            text.text = parser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getDepth() == initialDepth) {
                            done = true;
                        }
                        break;
                }
            }
            return text;
        }
    }

    /**
     * Registers the TextStanza provider with the ProviderManager.
     */
    public static void registerProvider() {
        ProviderManager.addExtensionProvider("text", "urn:yc:msg:txt:0", new TextStanzaProvider());
    }


    /**
     * Used only by the provider, which fills text after parsing.
     */
    private TextStanza() {
    }

    public TextStanza(String text) {
        this.text = text;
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
        return "urn:yc:msg:txt:0";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(this);
        xml.xmlnsAttribute("urn:yc:msg:txt:0");
        xml.rightAngleBracket();
        // Escaping keeps characters such as < and & from breaking the surrounding XML.
        xml.escape(text);
        xml.closeElement("text");
        return xml;
    }
}
