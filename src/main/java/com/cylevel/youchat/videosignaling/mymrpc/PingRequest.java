/*
 * Builds the "ping" RPC carrying the requested interval. PacketParser usually recognises its reply
 * as a pong, and createResponse covers a matching reply that lacks the pong value.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class PingRequest extends MymRpcRequest {

    private long interval;

    public PingRequest(long interval) {
        // Passes the same stanza-hash id that the one-argument base constructor would make.
        super(StanzaIdUtil.newStanzaId().hashCode(), "ping");
        this.interval = interval;
    }

    @Override
    protected JSONObject buildParams(JSONObject params) throws JSONException {
        params.put("interval", interval);
        return params;
    }

    @Override
    public PendingCall newPendingCall() {
        return new PendingCall() {
            private long timestamp = System.currentTimeMillis();

            @Override
            public SuccessResponse createResponse(JSONObject result) {
                return new SuccessResponse(getId());
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }
        };
    }
}
