package com.cylevel.youchat.muc.repository.remote;

import java.util.Locale;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.util.XmppStringUtils;

/**
 * A filter that checks the sender of the stanza.
 */
public class SenderJidFilter implements StanzaFilter {

    private final String ownJid;

    /**
     * Create a new SenderJidFilter.
     * 
     * @param from The JID to filter for.
     */
    public SenderJidFilter(String from) {
        this.ownJid = from;
    }

    @Override
    public boolean accept(Stanza stanza) {
        String from = stanza.getFrom();
        if (from == null) return false;

        String id = XmppStringUtils.parseResource(from.toLowerCase(Locale.US));

        if (!XmppStringUtils.isBareJid(id)) {
            id = XmppStringUtils.completeJidFrom(id, "youchat");
        }

        return id.equals(ownJid);
    }

    @Override
    public String toString() {
        return SenderJidFilter.class.getSimpleName() + ": to=" + ownJid;
    }
}
