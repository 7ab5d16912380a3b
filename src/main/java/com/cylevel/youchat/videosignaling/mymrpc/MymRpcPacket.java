/*
 * Base for JSON-RPC packets, holding the numeric id that pairs a request with its reply and
 * whether the packet is a request or a response.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import java.util.Locale;

public abstract class MymRpcPacket {
    public enum Type {
        REQUEST,
        RESPONSE;

        public static Type fromString(String type) {
            return Type.valueOf(type.toUpperCase(Locale.US));
        }
    }
    private Type type;
    private int id;

    protected MymRpcPacket(int id, Type type) {
        this.id = id;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public Type getType() {
        return type;
    }
}
