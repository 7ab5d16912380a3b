/*
 * Builds the "publishMedia" RPC, which offers a local SDP for a stream, and parses the reply into
 * a PublishMediaResponse carrying the server's SDP answer.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishMediaRequest extends MymRpcRequest {

    /**
     * The empty defaults are overwritten by the constructor, which is the only way to set these
     * fields.
     */
    private String sdpOffer = "";
    private String streamId = "";

    public PublishMediaRequest(String sdpOffer, String streamId) {
        super("publishMedia");
        this.sdpOffer = sdpOffer;
        this.streamId = streamId;
    }

    @Override
    protected JSONObject buildParams(JSONObject params) throws JSONException {
        params.put("sdpOffer", sdpOffer);
        params.put("streamId", streamId);
        // Loopback is always requested off.
        params.put("doLoopback", false);
        return params;
    }

    @Override
    public PendingCall newPendingCall() {
        return new PendingCall() {
            private long timestamp = System.currentTimeMillis();

            @Override
            public <T extends MymRpcResponse> T createResponse(JSONObject result) throws JSONException {
                return (T) PublishMediaResponse.fromJson(getId(), result);
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }
        };
    }

    public static class PublishMediaResponse extends MymRpcResponse {

        private String sdpAnswer;

        /**
         * Private, so responses come only from fromJson, which also marks them SUCCESSFUL.
         */
        private PublishMediaResponse(int id) {
            super(id);
        }

        /**
         * sdpAnswer and sessionId are both required, though sessionId is discarded. A missing key
         * throws before responseType is set.
         */
        static PublishMediaResponse fromJson(int id, JSONObject result) throws JSONException {

            PublishMediaResponse response = new PublishMediaResponse(id);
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
