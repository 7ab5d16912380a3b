package com.cylevel.youchat.api.xmpp.calls.extension.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.xmlpull.v1.XmlPullParser;

/**
 * A call offer to one resource: propose in namespace urn:xmpp:yc:avc:0 with the call's session id
 * (sid) and whether it is an audio or a video call (type).
 */
public class ProposeExtension implements ExtensionElement {
    public static final String ELEMENT = "propose";
    public static final String NAMESPACE = "urn:xmpp:yc:avc:0";

    public enum Type {
        audio, video
    }

    private final String sessionId;
    private final Type type;

    public ProposeExtension(String sessionId, Type type) {
        this.sessionId = sessionId;
        this.type = type;
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new ProposeProvider());
    }

    public static ProposeExtension from(Message message) {
        return message.getExtension(ELEMENT, NAMESPACE);
    }

    /**
     * A chat message to the callee's full jid that asks for a delivery receipt, which tells the
     * caller the offer arrived.
     */
    public static Message createMessage(String jid, String sessionId, Type type) {
        Message message = new Message(jid, Message.Type.chat);
        message.addExtension(new ProposeExtension(sessionId, type));
        DeliveryReceiptRequest.addTo(message);
        return message;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isVideo() {
        return type == Type.video;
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
        xml.optAttribute("type", type);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public String toString() {
        return toXML().toString();
    }

    /**
     * A type other than video reads as an audio call.
     */
    private static class ProposeProvider extends ExtensionElementProvider<ProposeExtension> {
        @Override
        public ProposeExtension parse(XmlPullParser parser, int initialDepth) {
            Type type = "video".equals(parser.getAttributeValue("", "type")) ? Type.video : Type.audio;
            return new ProposeExtension(parser.getAttributeValue("", "sid"), type);
        }
    }
}
