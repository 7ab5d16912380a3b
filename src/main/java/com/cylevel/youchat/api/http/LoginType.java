package com.cylevel.youchat.api.http;

import android.util.Patterns;

/**
 * The kind of identifier a login is made with. It picks the form field LoginRequest sends it in.
 */
public enum LoginType {
    EMAIL,
    PHONE,
    MEMBER_ID,
    UNKNOWN;

    /**
     * Reads the kind from the identifier itself: "+447700900" is a phone number, "a@b.c" an
     * e-mail, "1024" a member id. Anything else, or null, is UNKNOWN.
     */
    public static LoginType of(String identifier) {
        if (identifier == null) {
            return UNKNOWN;
        }
        String value = identifier.trim();
        if (value.startsWith("+") && value.length() > 1 && value.substring(1).matches("[0-9]+")) {
            return PHONE;
        }
        if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            return EMAIL;
        }
        if (value.matches("[0-9]+")) {
            return MEMBER_ID;
        }
        return UNKNOWN;
    }
}
