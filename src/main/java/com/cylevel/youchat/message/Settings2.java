package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.y0;

/**
 * Realm model for language, theme and whether notifications are enabled. The y0 accessors read and
 * write these fields directly, and none of them is given a default.
 */
public class Settings2 extends RealmObject implements y0 {

    private String language, theme;
    private boolean notificationsEnabled;

    public Settings2 () {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override public String m() { return language; }
    @Override public void l(String l) { this.language = l; }
    @Override public boolean I() { return notificationsEnabled; }
    @Override public void b(boolean b) { this.notificationsEnabled = b; }
    @Override public String N() { return theme; }
    @Override public void v(String theme) { this.theme = theme; }
}
