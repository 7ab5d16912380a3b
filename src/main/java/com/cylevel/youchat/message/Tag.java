package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.q1;

/**
 * Realm model holding a code and its text. The public getters and setters forward to the q1
 * accessors l/i and E/r. As a friend request (table RLMSubscriptionRequest) the code is the
 * requester's jid, kept in the column username, and the text their name.
 */
public class Tag extends RealmObject implements q1 {
    @PrimaryKey
    private String username;
    private String text;

    public Tag() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getCodeValue() { return l(); }
    public void setCodeValue(String value) { i(value); }
    public String getTextValue() { return E(); }
    public void setTextValue(String value) { r(value); }

    @Override
    public String l() {
        return username;
    }

    @Override
    public void i(String code) {
        this.username = code;
    }

    @Override
    public String E() {
        return text;
    }

    @Override
    public void r(String text) {
        this.text = text;
    }
}
