/*
 * Turns a shared contact into the body of a message stanza: ContactBuilder stores a member id and
 * a display name, and buildBody writes a contact element wrapping one empty info element, in its
 * own namespace, that carries both as attributes. StanzaBase.toXML places that body after the
 * message info element.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

import java.util.Date;

import org.jivesoftware.smack.util.XmlStringBuilder;

class ContactStanza extends StanzaBase {

    private String memberId;
    private String contactName;

    /**
     * Passes 0 as the self-disp timestamp, so toXML never writes a self-disp element for a
     * contact.
     */
    ContactStanza(String messageId, Date sentDate) {
        super(messageId, sentDate, 0);
    }

    @Override
    protected CharSequence buildBody() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.openElement("contact");
        xml.halfOpenElement("info");
        xml.xmlnsAttribute("urn:yc:msg:c:0");
        xml.attribute("memberId", memberId);
        xml.attribute("name", contactName);
        xml.closeEmptyElement();
        xml.closeElement("contact");
        return xml;
    }

    static class ContactBuilder {
        private ContactStanza contact;

        public ContactBuilder(String messageId, Date sentDate) {
            contact = new ContactStanza(messageId, sentDate);
        }

        public ContactBuilder setContact(String fullPhoneOrId, String userName) {
            contact.memberId = fullPhoneOrId;
            contact.contactName = userName;
            return this;
        }

        public StanzaBase build() {
            return contact;
        }
    }
}
