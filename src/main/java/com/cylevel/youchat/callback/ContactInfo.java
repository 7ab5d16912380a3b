/*
 * Holds a contact's user, nick, phone number and active flag, built either directly or from a JSON
 * item.
 */
package com.cylevel.youchat.callback;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo {
    private String user;
    private String nick;
    private String phoneNumber;
    private boolean active;

    public ContactInfo(final String user, final String phoneNumber) {
        this.user = user;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Only user and nick are kept from the JSON; phoneNumber starts null and active starts false.
     * getString and getJSONObject throw JSONException when user, nick, associated or
     * associated.memberId is absent, so such items fail.
     */
    public ContactInfo(final JSONObject item) throws JSONException {
        this.user = item.getString("user");
        this.nick = item.getString("nick");

        JSONObject associated = item.getJSONObject("associated");

        if (associated.has("email")) {
            associated.getString("email");
        }

        if (associated.has("phoneNumber")) {
            associated.getString("phoneNumber");
        }

        associated.getString("memberId");
        this.active = false;
        this.phoneNumber = null;
    }

    public String getUser() {
        return user;
    }

    public void setPhoneNumber(final String phoneNumber) {
        // Trims surrounding whitespace, so " 555 " is stored as "555"; null stays null.
        this.phoneNumber = null != phoneNumber ? phoneNumber.trim() : phoneNumber;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public String getNick() {
        return nick;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isActive() {
        return active;
    }
}
