package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_cylevel_youchat_message_TagRealmProxyInterface;

/**
 * Realm model holding a code and its text. The public getters and setters forward to the
 * realmGet$ and realmSet$ accessors. As a friend request (table RLMSubscriptionRequest) the code
 * is the requester's jid, kept in the column username, and the text their name.
 */
public class Tag extends RealmObject implements com_cylevel_youchat_message_TagRealmProxyInterface {
    @PrimaryKey
    private String username;
    private String text;

    public Tag() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getCodeValue() { return realmGet$username(); }
    public void setCodeValue(String value) { realmSet$username(value); }
    public String getTextValue() { return realmGet$text(); }
    public void setTextValue(String value) { realmSet$text(value); }

    @Override
    public String realmGet$username() {
        return username;
    }

    @Override
    public void realmSet$username(String code) {
        this.username = code;
    }

    @Override
    public String realmGet$text() {
        return text;
    }

    @Override
    public void realmSet$text(String text) {
        this.text = text;
    }
}
