/*
 * Remembers an outstanding request so its reply can be built, with a creation time that is used
 * for expiry.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import org.json.JSONException;
import org.json.JSONObject;

public interface PendingCall {
    <T extends MymRpcResponse> T createResponse(JSONObject result) throws JSONException;
    long getTimestamp();
}
