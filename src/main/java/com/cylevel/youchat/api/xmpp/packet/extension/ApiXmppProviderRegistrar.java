package com.cylevel.youchat.api.xmpp.packet.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * The displayed receipt: displayed in namespace urn:xmpp:receipts with the id of the message the
 * recipient has seen, next to the delivery receipt's received element. register() installs its
 * provider.
 */
public class ApiXmppProviderRegistrar implements ExtensionElement {
    public static final String ELEMENT = "displayed";
    public static final String NAMESPACE = "urn:xmpp:receipts";

    private final String messageId;

    public ApiXmppProviderRegistrar(String messageId) {
        this.messageId = messageId;
    }

    public static void register() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new DisplayedProvider());
    }

    /**
     * The message's displayed receipt, or null when it has none.
     */
    public static ApiXmppProviderRegistrar fromMessage(Message message) {
        return message.getExtension(ELEMENT, NAMESPACE);
    }

    public String getMessageId() {
        return messageId;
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
        xml.optAttribute("id", messageId);
        xml.closeEmptyElement();
        return xml;
    }

    private static class DisplayedProvider extends ExtensionElementProvider<ApiXmppProviderRegistrar> {
        @Override
        public ApiXmppProviderRegistrar parse(XmlPullParser parser, int initialDepth) {
            return new ApiXmppProviderRegistrar(parser.getAttributeValue("", "id"));
        }
    }
}
