/*
 * Describes a voice recording: VoiceRecordBuilder sets a media id and URL, and buildBody writes
 * them with the voice-record type code on one empty item element inside a media element, with no
 * thumbnail. The two-argument base constructor fixes the self-disp timestamp at 0, so no self-disp
 * element is written even though StanzaFactory computes a lifetime.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

import java.util.Date;

import org.jivesoftware.smack.util.XmlStringBuilder;

class VoiceRecordStanza extends StanzaBase {

    private String mediaId;
    private MessageMediaType mediaType = MessageMediaType.MEDIA_TYPE_VOICE_RECORD;
    private String url;

    VoiceRecordStanza(String messageId, Date sentDate) {
        super(messageId, sentDate);
    }

    @Override
    protected CharSequence buildBody() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.openElement("media");
        xml.halfOpenElement("item");
        xml.attribute("uid", mediaId);
        xml.attribute("type", mediaType.getElementCode());
        xml.attribute("url", url);
        xml.closeEmptyElement();
        xml.closeElement("media");
        return xml;
    }

    static class VoiceRecordBuilder {
        private VoiceRecordStanza stanza;

        public VoiceRecordBuilder(String messageId, Date sentDate) {
            stanza = new VoiceRecordStanza(messageId, sentDate);
        }

        VoiceRecordBuilder setMediaId(String mediaId) {
            stanza.mediaId = mediaId;
            return this;
        }

        public VoiceRecordStanza build() {
            return stanza;
        }

        /**
         * May be called before or after build, since build returns the same instance.
         */
        VoiceRecordBuilder setUrl(String url) {
            stanza.url = url;
            return this;
        }
    }
}
