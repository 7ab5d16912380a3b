/*
 * Holds two strings and a date as a Realm object with no primary key. fromDto fills a new
 * unmanaged instance from a MessageSnapshot, and read-only getters expose the three values through
 * the realmGet$ accessors.
 */
package com.cylevel.youchat.message;

import com.cylevel.youchat.dto.MessageSnapshot;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_cylevel_youchat_message_Message2RealmProxyInterface;

import java.util.Date;

/**
 * Realm model for a chat message. The public getters call the realmGet$ accessors instead of
 * reading fields, so a managed proxy's overrides are used.
 */
public class Message2 extends RealmObject implements com_cylevel_youchat_message_Message2RealmProxyInterface {
    private String sender;
    private String body;
    private Date sentAt;

    public Message2() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * The result is unmanaged and belongs to no realm; it holds exactly what the three snapshot
     * getters return, null included.
     */
    public static Message2 fromDto(MessageSnapshot payload) {
        Message2 m = new Message2();
        m.realmSet$sender(payload.getText());
        m.realmSet$body(payload.getMessageId());
        m.realmSet$sentAt(payload.getTimestamp());
        return m;
    }

    @Override
    public String realmGet$sender() {
        return sender;
    }

    @Override
    public void realmSet$sender(String sender) {
        this.sender = sender;
    }

    @Override
    public String realmGet$body() {
        return body;
    }

    @Override
    public void realmSet$body(String body) {
        this.body = body;
    }

    @Override
    public Date realmGet$sentAt() {
        return sentAt;
    }

    @Override
    public void realmSet$sentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    /* ===== Getters delegating to the accessors above ===== */

    public String getSenderName()   { return realmGet$sender(); }
    /**
     * No public setters exist, so values are written only through the realmSet$ accessors, as
     * fromDto does.
     */
    public Date   getSentDate()     { return realmGet$sentAt();  }
    public String getBodyText()     { return realmGet$body();    }
}
