/*
 * Supplies the common frame of every outgoing message extension: subclasses hold their own fields
 * and return a body from buildBody, and toXML wraps that body in a yc element after an info
 * element with the message id and sent time. A self-disp element goes in between only when its
 * timestamp is positive.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public abstract class StanzaBase implements ExtensionElement {
    //Mandatory fields
    protected String messageId;
    protected Date sentDate;

    //Optional fields
    protected long selfDispTimestamp;

    public StanzaBase(String messageId, Date sentDate ) {
        this.messageId = messageId;
        this.sentDate = sentDate;
        selfDispTimestamp = 0L;
    }

    public StanzaBase(String messageId, Date sentDate, long selfDispTimestamp ) {
        this.messageId = messageId;
        this.sentDate = sentDate;
        this.selfDispTimestamp = selfDispTimestamp;
    }

    protected abstract CharSequence buildBody();

    @Override
    public String getElementName() {
        return "yc";
    }

    @Override
    public String getNamespace() {
        return "urn:yc:message:data";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(this);
        xml.xmlnsAttribute("urn:yc:message:data");
        xml.rightAngleBracket();

        xml.halfOpenElement("info");
        xml.attribute("uid", messageId);
        // Sent time is written as epoch milliseconds; a null sentDate throws a
        // NullPointerException here.
        xml.attribute("sent", String.valueOf(sentDate.getTime()));
        xml.closeEmptyElement();

        // For example, 0 omits the element and 5000 writes timestamp="5000".
        if (selfDispTimestamp > 0) {
            xml.halfOpenElement("self-disp");
            xml.attribute("timestamp", String.valueOf(selfDispTimestamp));
            xml.closeEmptyElement();
        }

        xml.append(buildBody());
        xml.closeElement(this);
        return xml;
    }
}
