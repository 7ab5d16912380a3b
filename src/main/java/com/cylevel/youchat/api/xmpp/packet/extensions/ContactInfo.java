package com.cylevel.youchat.api.xmpp.packet.extensions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jxmpp.util.XmppStringUtils;

/**
 * A contact card: the member's jid (or bare member id) and display name. Cards read from a data
 * extension hold the memberId and name attributes of the contact info element as sent.
 */
public class ContactInfo {
    private final String jid;
    private final String name;

    public ContactInfo(String jid, String name) {
        this.jid = jid;
        this.name = name;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    /**
     * The name URL-encoded in UTF-8, the form the readers decode again, e.g. "Ann Lee" gives
     * "Ann+Lee". A null name stays null.
     */
    public String getEncodedName() {
        if (name == null) {
            return null;
        }
        try {
            return URLEncoder.encode(name, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return name;
        }
    }

    /**
     * The local part of the jid, which the contact stanza sends as memberId: "42@youchat" gives
     * "42", and a jid without a domain is returned as it is.
     */
    public String getLocalJid() {
        if (jid == null) {
            return null;
        }
        String local = XmppStringUtils.parseLocalpart(jid);
        return local.isEmpty() ? jid : local;
    }
}
