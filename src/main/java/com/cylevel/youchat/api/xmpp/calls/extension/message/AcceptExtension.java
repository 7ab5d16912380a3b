package com.cylevel.youchat.api.xmpp.calls.extension.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.xmlpull.v1.XmlPullParser;

/**
 * The callee's answer to a call offer, sent to the caller's full jid (and copied by carbons to the callee's other resources, which stop ringing): accept in namespace urn:xmpp:yc:avc:0 with the call's session id (sid).
 */
public class AcceptExtension implements ExtensionElement {
    public static final String ELEMENT = "accept";
    public static final String NAMESPACE = "urn:xmpp:yc:avc:0";

    private final String sessionId;

    public AcceptExtension(String sessionId) {
        this.sessionId = sessionId;
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new AcceptProvider());
    }

    public static AcceptExtension from(Message message) {
        return message.getExtension(ELEMENT, NAMESPACE);
    }

    /**
     * A chat message that asks for a delivery receipt, which tells the sender it arrived.
     */
    public static Message createMessage(String jid, String sessionId) {
        Message message = new Message(jid, Message.Type.chat);
        message.addExtension(new AcceptExtension(sessionId));
        DeliveryReceiptRequest.addTo(message);
        return message;
    }

    public String getSessionId() {
        return sessionId;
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
        xml.optAttribute("sid", sessionId);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public String toString() {
        return toXML().toString();
    }

    private static class AcceptProvider extends ExtensionElementProvider<AcceptExtension> {
        @Override
        public AcceptExtension parse(XmlPullParser parser, int initialDepth) {
            return new AcceptExtension(parser.getAttributeValue("", "sid"));
        }
    }
}
