/*
 * Carries one roster change: an integer change type, the affected contact (null for reload events)
 * and an integer flag that stays 0 unless the three-argument constructor sets it.
 */
package com.cylevel.youchat.roster;

public class RosterChange {
    int type;
    int flag = 0;
    RosterContact contact;

    public RosterChange(int type, RosterContact contact) {
        this.type = type;
        this.contact = contact;
    }

    public RosterChange(int type, RosterContact contact, int flag) {
        this.type = type;
        this.contact = contact;
        this.flag = flag;
    }

    public RosterContact getContact() {
        return contact;
    }

    public int getFlag() {
        return flag;
    }

    public int getType() {
        return type;
    }
}
