/*
 * Builds the "joinMeeting" RPC from a token and the local media state. It pairs the request with a
 * pending call whose reply is parsed into a JoinMeetingResponse listing the attendees.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import com.cylevel.youchat.conference.MediaState;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinMeetingRequest extends MymRpcRequest {

    private String token;
    private MediaState mediaState;
    private String ipAddress = "";

    public JoinMeetingRequest(String token, MediaState mediaState) {
        super("joinMeeting");
        this.token = token;
        this.mediaState = mediaState;
    }

    @Override
    protected JSONObject buildParams(JSONObject params) throws JSONException {
        params.put("token", token);
        // mediaState must not be null here, because the resulting NullPointerException would
        // escape toJsonString, which only catches JSONException.
        params.put("mediaState", mediaState.toJson());
        // ipAddress is always sent as the empty string, since nothing in this class changes it.
        params.put("ipAddress", ipAddress);
        return params;
    }

    @Override
    public PendingCall newPendingCall() {
        return new PendingCall() {
            private long timestamp = System.currentTimeMillis();

            @Override
            public JoinMeetingResponse createResponse(JSONObject result) throws JSONException {
                return JoinMeetingResponse.fromJson(getId(), result);
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }
        };
    }
}
