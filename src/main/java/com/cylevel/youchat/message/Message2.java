package com.cylevel.youchat.message;

import com.cylevel.youchat.dto.MessageSnapshot;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.k1;

import java.util.Date;

/**
 * Realm model for a chat message. The public getters call the k1 accessors instead of reading
 * fields, so a managed proxy's overrides are used.
 */
public class Message2 extends RealmObject implements k1 {
    private String sender;
    private String body;
    private Date sentAt;

    public Message2() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Returns a new unmanaged instance; nothing here adds it to a Realm.
     */
    public static Message2 fromDto(MessageSnapshot payload) {
        Message2 m = new Message2();
        m.g(payload.getText());
        m.b(payload.getMessageId());
        m.p(payload.getTimestamp());
        return m;
    }

    @Override
    public String k() {
        return sender;
    }

    @Override
    public void g(String sender) {
        this.sender = sender;
    }

    @Override
    public String c() {
        return body;
    }

    @Override
    public void b(String body) {
        this.body = body;
    }

    @Override
    public Date w1() {
        return sentAt;
    }

    @Override
    public void p(Date sentAt) {
        this.sentAt = sentAt;
    }

    /* ===== Getters delegating to the accessors above ===== */

    public String getSenderName()   { return k(); }
    public Date   getSentDate()     { return w1();  }
    public String getBodyText()     { return c();    }
}
