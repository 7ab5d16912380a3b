/*
 * Fixed lifetime choices, each holding seconds (30 minutes is 1800) and a short English label from
 * toString. LIFETIME_OFF holds 0 and is the default lifetime of a ChatMessage.
 */
package com.cylevel.youchat.data.chat;

public enum MessageLifetime {

    LIFETIME_30MIN(1800L),
    LIFETIME_1H(3600L),
    LIFETIME_3H(10800L),
    LIFETIME_6H(21600L),
    LIFETIME_12H(43200L),
    LIFETIME_OFF(0L);

    private long lifetime;

    MessageLifetime(long lifetime) {
        this.lifetime = lifetime;
    }

    public long getLifetime() {
        return lifetime;
    }

    @Override
    public String toString() {
        switch (this) {
            case LIFETIME_30MIN:
                return "30m";
            case LIFETIME_1H:
                return "1h";
            case LIFETIME_3H:
                return "3h";
            case LIFETIME_6H:
                return "6h";
            case LIFETIME_12H:
                return "12h";
            case LIFETIME_OFF:
            default:
                return "Off";
        }
    }
}
