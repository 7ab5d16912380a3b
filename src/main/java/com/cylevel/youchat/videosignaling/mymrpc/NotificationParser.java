/*
 * Turns a notification's params into a typed notification, keyed by the method name it handles.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import org.json.JSONException;
import org.json.JSONObject;

public interface NotificationParser {
    MymRpcNotification parse(JSONObject json) throws JSONException;
    String getMethodName();
}
