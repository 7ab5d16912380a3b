/*
 * Builds the "leaveMeeting" RPC, whose only parameter is a fixed reason of "quit", and answers any
 * matching reply with a bare LeaveMeetingResponse.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaveMeetingRequest extends MymRpcRequest {

    public LeaveMeetingRequest() {
        super("leaveMeeting");
    }

    @Override
    protected JSONObject buildParams(JSONObject params) throws JSONException {
        params.put("reason", "quit");
        return params;
    }

    @Override
    public PendingCall newPendingCall() {
        return new PendingCall() {
            private long timestamp = System.currentTimeMillis();
            @Override
            public <T extends MymRpcResponse> T createResponse(JSONObject result) {
                return (T) new LeaveMeetingResponse(getId());
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }
        };
    }

    static class LeaveMeetingResponse extends MymRpcResponse {

        public LeaveMeetingResponse(int id) {
            super(id);
        }
    }
}
