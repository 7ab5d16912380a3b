/*
 * Holds one Smack privacy-list item as a record Realm can persist, copying its allow flag, order,
 * type, value and the four stanza-filter flags. fromPrivacyItem fills the record field by field
 * through the setters; only type and value have getters.
 */
package com.cylevel.youchat.privacy;

import io.realm.RealmObject;

import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

public class PrivacyItemRecord extends RealmObject {

    private boolean allow;
    private long order;
    /**
     * Holds the name of the PrivacyItem type enum rather than the enum itself, because the record
     * stores it as a String; getTypeString returns that name.
     */
    private String type;
    private String value;

    private boolean filterMessage;
    private boolean filterIQ;
    private boolean filterPresenceIn;
    private boolean filterPresenceOut;

    public String getTypeString() {
        return type;
    }

    public String getValueString() {
        return value;
    }

    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setFilterIQ(boolean filterIQ) {
        this.filterIQ = filterIQ;
    }

    public void setFilterMessage(boolean filterMessage) {
        this.filterMessage = filterMessage;
    }

    public void setFilterPresenceIn(boolean filterPresenceIn) {
        this.filterPresenceIn = filterPresenceIn;
    }

    public void setFilterPresenceOut(boolean filterPresenceOut) {
        this.filterPresenceOut = filterPresenceOut;
    }

    public static PrivacyItemRecord fromPrivacyItem(PrivacyItem privacyItem) {
        // Created with new, the record is not yet managed by any Realm; it is stored only once the
        // caller adds or copies it into a Realm.
        PrivacyItemRecord realmPrivacyItem = new PrivacyItemRecord();
        realmPrivacyItem.setAllow(privacyItem.isAllow());
        realmPrivacyItem.setOrder(privacyItem.getOrder());
        realmPrivacyItem.setType(privacyItem.getType().name());
        realmPrivacyItem.setValue(privacyItem.getValue());
        realmPrivacyItem.setFilterMessage(privacyItem.isFilterMessage());
        realmPrivacyItem.setFilterIQ(privacyItem.isFilterIQ());
        realmPrivacyItem.setFilterPresenceIn(privacyItem.isFilterPresenceIn());
        realmPrivacyItem.setFilterPresenceOut(privacyItem.isFilterPresenceOut());
        return realmPrivacyItem;
    }
}
