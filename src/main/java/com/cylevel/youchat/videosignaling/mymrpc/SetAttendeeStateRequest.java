/*
 * Builds the "setAttendeeState" RPC, which sends a participant's name and media state to the
 * server.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import com.cylevel.youchat.conference.MediaState;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAttendeeStateRequest extends MymRpcRequest {

    private MediaState mediaState;
    private String name;

    public SetAttendeeStateRequest(MediaState mediaState, String name) {
        super("setAttendeeState");
        this.mediaState = mediaState;
        this.name = name;
    }

    @Override
    protected JSONObject buildParams(JSONObject params) throws JSONException {
        // A null name drops the key from params, because JSONObject.put removes a key when the
        // value is null.
        params.put("name", name);
        // mediaState must be non-null, because toJsonString does not catch the
        // NullPointerException this would throw.
        params.put("mediaState", mediaState.toJson());
        return params;
    }

    @Override
    public PendingCall newPendingCall() {
        return new PendingCall() {
            private long timestamp = System.currentTimeMillis();

            // Because this returns null, PacketParser.parse returns null for a matching reply, so
            // callers must handle a null packet.
            @Override
            public <T extends MymRpcResponse> T createResponse(JSONObject result) {
                // This request produces no response object
                return null;
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }
        };
    }
}
