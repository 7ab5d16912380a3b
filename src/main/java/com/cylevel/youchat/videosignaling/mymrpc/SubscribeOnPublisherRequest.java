/*
 * Builds the "subscribeOnPublisher" RPC, which sends a local SDP offer for a named participant's
 * stream. It parses the reply into a SubscribeOnPublisherResponse that holds the server's SDP
 * answer.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeOnPublisherRequest extends MymRpcRequest {

    private String name;
    private String streamId;
    private String sdpOffer;

    public SubscribeOnPublisherRequest(String name, String streamId, String sdpOffer) {
        super("subscribeOnPublisher");
        this.name = name;
        this.streamId = streamId;
        this.sdpOffer = sdpOffer;
    }

    @Override
    protected JSONObject buildParams(JSONObject params) throws JSONException {
        // Any of the three fields left null is omitted from params, since Android's JSONObject.put
        // removes a key for a null value.
        params.put("name", name);
        params.put("streamId", streamId);
        params.put("sdpOffer", sdpOffer);
        return params;
    }

    @Override
    public PendingCall newPendingCall() {
        return new PendingCall() {
            private long timestamp = System.currentTimeMillis();

            @Override
            public <T extends MymRpcResponse> T createResponse(JSONObject result) throws JSONException {
                // getId is the request id, so the response pairs with this call.
                return (T) SubscribeOnPublisherResponse.fromJson(getId(), result);
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }
        };
    }

    public static class SubscribeOnPublisherResponse extends MymRpcResponse {
        private String sdpAnswer;

        private SubscribeOnPublisherResponse(int id) {
            super(id);
        }

        /**
         * sessionId is read and dropped, but its absence still throws. SUCCESSFUL is set only
         * after both reads succeed.
         */
        static SubscribeOnPublisherResponse fromJson(int id, JSONObject result) throws JSONException {
            SubscribeOnPublisherResponse response = new SubscribeOnPublisherResponse(id);
            response.sdpAnswer = result.getString("sdpAnswer");
            String sessionId = result.getString("sessionId");
            response.responseType = ResponseType.SUCCESSFUL;
            return response;
        }

        public String getSdpAnswer() {
            return sdpAnswer;
        }
    }
}
