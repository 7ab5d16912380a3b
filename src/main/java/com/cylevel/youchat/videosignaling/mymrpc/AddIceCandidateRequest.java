/*
 * Builds the outgoing "iceCandidate" RPC, which sends one local ICE candidate for a named stream,
 * and turns the server's reply into an AddIceCandidateResponse. The nested builder fills the
 * request's private fields. The base class's toJsonString calls buildParams. newPendingCall
 * supplies the object that PacketParser keeps until a reply with the same id arrives.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

public class AddIceCandidateRequest extends MymRpcRequest {

    private String name;
    private String streamId;
    private String candidate;
    private String sdpMid;
    private int sdpMLineIndex;

    public AddIceCandidateRequest() {
        super("iceCandidate");
    }

    @Override
    protected JSONObject buildParams(JSONObject params) throws JSONException {
        // The builder may leave a field unset, so it stays null, and Android's JSONObject.put
        // removes the key for a null value, so that field is left out of params. sdpMLineIndex is
        // an int, so it is always sent, as 0 by default.
        params.put("name", name);
        params.put("streamId", streamId);
        params.put("candidate", candidate);
        params.put("sdpMid", sdpMid);
        params.put("sdpMLineIndex", sdpMLineIndex);
        return params;
    }

    @Override
    public PendingCall newPendingCall() {
        return new PendingCall() {
            public long timestamp = System.currentTimeMillis();

            @Override
            public <T extends MymRpcResponse> T createResponse(JSONObject result) throws JSONException {
                // getId returns this request's id, so the response carries the id of the call it
                // answers.
                return (T) AddIceCandidateResponse.fromJson(getId(), result);
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }
        };
    }

    public static class AddIceCandidateResponse extends MymRpcResponse {
        public AddIceCandidateResponse(int id)
        {
            super(id);
        }

        public static AddIceCandidateResponse fromJson(int id, JSONObject result) throws JSONException {
            AddIceCandidateResponse response = new AddIceCandidateResponse(id);
            // sessionId is read and discarded, but a reply without it still throws JSONException,
            // which PacketParser turns into an ErrorResponse. responseType is never set here, so
            // it stays null.
            String sessionId = result.getString("sessionId");
            return response;
        }
    }

    public static class IceCandidateRequestBuilder {

        private AddIceCandidateRequest request;

        public IceCandidateRequestBuilder(String name) {
            request = new AddIceCandidateRequest();
            request.name = name;
        }

        public IceCandidateRequestBuilder setSdpMLineIndex(int sdpMLineIndex) {
            request.sdpMLineIndex = sdpMLineIndex;
            return this;
        }

        public IceCandidateRequestBuilder setCandidate(String candidate) {
            request.candidate = candidate;
            return this;
        }

        public IceCandidateRequestBuilder setSdpMid(String sdpMid) {
            request.sdpMid = sdpMid;
            return this;
        }

        public IceCandidateRequestBuilder setStreamId(String streamId) {
            request.streamId = streamId;
            return this;
        }

        /**
         * Returns the builder's own instance, so setters called after build still change the
         * request already returned.
         */
        public AddIceCandidateRequest build() {
            return request;
        }
    }
}
