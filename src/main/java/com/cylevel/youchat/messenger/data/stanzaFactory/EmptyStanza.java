/*
 * Gives a message stanza with no body, so toXML writes only the info element and, when its
 * timestamp is positive, the self-disp element.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

import java.util.Date;

public class EmptyStanza extends StanzaBase {

    public EmptyStanza(String messageId, Date sentDate, long selfDispTimestamp) {
        super(messageId, sentDate, selfDispTimestamp);
    }

    @Override
    protected CharSequence buildBody() {
        return "";
    }
}
