package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_cylevel_youchat_message_Settings2RealmProxyInterface;

/**
 * Realm model for language, theme and whether notifications are enabled. The realmGet$ and
 * realmSet$ accessors read and write these fields directly, and none of them is given a default.
 */
public class Settings2 extends RealmObject implements com_cylevel_youchat_message_Settings2RealmProxyInterface {

    private String language, theme;
    private boolean notificationsEnabled;

    public Settings2 () {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override public String realmGet$language() { return language; }
    @Override public void realmSet$language(String l) { this.language = l; }
    @Override public boolean realmGet$notificationsEnabled() { return notificationsEnabled; }
    @Override public void realmSet$notificationsEnabled(boolean b) { this.notificationsEnabled = b; }
    @Override public String realmGet$theme() { return theme; }
    @Override public void realmSet$theme(String theme) { this.theme = theme; }
}
