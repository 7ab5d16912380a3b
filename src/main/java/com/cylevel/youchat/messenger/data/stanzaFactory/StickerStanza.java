/*
 * Builds a sticker body: a sticker element wrapping an empty info element, in its own namespace,
 * whose stickerId attribute is the id given at construction. The two-argument base constructor
 * leaves the self-disp timestamp at 0.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

import java.util.Date;

import org.jivesoftware.smack.util.XmlStringBuilder;

class StickerStanza extends StanzaBase {

    private String stickerId;

    StickerStanza(String messageId, Date sentDate, String stickerId) {
        super(messageId, sentDate);
        this.stickerId = stickerId;
    }

    @Override
    protected CharSequence buildBody() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.openElement("sticker");
        xml.halfOpenElement("info");
        xml.xmlnsAttribute("urn:yc:msg:s:0");
        xml.attribute("stickerId", stickerId);
        xml.closeEmptyElement();
        xml.closeElement("sticker");
        return xml;
    }
}
