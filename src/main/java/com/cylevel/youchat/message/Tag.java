package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.q1;

/**
 * Realm model holding a code and its text. The public getters and setters forward to the q1
 * accessors l/i and E/r.
 */
public class Tag extends RealmObject implements q1 {
    private String code;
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
        return code;
    }

    @Override
    public void i(String code) {
        this.code = code;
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
