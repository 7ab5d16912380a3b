package com.cylevel.youchat.api.xmpp.packet.extensions;

/**
 * The payload of a stored payload message: its id and its value.
 */
public class PayloadData {
    private final String id;
    private final String value;

    public PayloadData(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
