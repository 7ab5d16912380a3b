package com.cylevel.youchat.groupcall.data.xmpp;

import java.util.Locale;

/**
 * Whether a group call is an audio or a video call; written in lower case (callType).
 */
public enum GroupCallType {
    AUDIO, VIDEO;

    /**
     * The type named by the text in any case, or fallback when it names none (or is null).
     */
    public static GroupCallType parse(String value, GroupCallType fallback) {
        if (value != null) {
            for (GroupCallType type : values()) {
                if (type.name().equals(value.toUpperCase(Locale.US))) {
                    return type;
                }
            }
        }
        return fallback;
    }

    /**
     * As parse(value, AUDIO): calls start as audio calls.
     */
    public static GroupCallType parse(String value) {
        return parse(value, AUDIO);
    }

    @Override
    public String toString() {
        return name().toLowerCase(Locale.US);
    }
}
