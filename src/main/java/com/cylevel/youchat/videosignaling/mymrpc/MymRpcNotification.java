package com.cylevel.youchat.videosignaling.mymrpc;

import org.json.JSONObject;

/**
 * Named notification received from the server, created by a registered {@link NotificationParser}.
 */
public class MymRpcNotification extends MymRpcRequest {

    public MymRpcNotification(String method) {
        super(method);
    }

    /**
     * Incoming only, so it builds no params and tracks no pending call.
     */
    @Override
    protected JSONObject buildParams(JSONObject params) {
        return null;
    }

    @Override
    public PendingCall newPendingCall() {
        return null;
    }
}
