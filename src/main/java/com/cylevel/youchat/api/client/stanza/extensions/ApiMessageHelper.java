package com.cylevel.youchat.api.client.stanza.extensions;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;

/**
 * Message processing hints (urn:xmpp:hints) on what the app sends. An instance is the store hint,
 * which asks the server to keep a message for an offline recipient even when it has no body;
 * prepare adds it to receipts and other control messages. Composing chat states carry the
 * no-store and no-permanent-store hints instead, so typing notices are never kept.
 */
public class ApiMessageHelper extends DefaultExtensionElement {
    public static final String NAMESPACE = "urn:xmpp:hints";

    public ApiMessageHelper() {
        super("store", NAMESPACE);
    }

    public static void prepare(Message message) {
        message.addExtension(new ApiMessageHelper());
    }

    public static class ComposingMarker {
        public static void addTo(Message message) {
            message.addExtension(new DefaultExtensionElement("no-store", NAMESPACE));
        }
    }

    public static class ComposingHint {
        public static void addTo(Message message) {
            message.addExtension(new DefaultExtensionElement("no-permanent-store", NAMESPACE));
        }
    }
}
