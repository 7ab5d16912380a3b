/*
 * Base for outgoing requests. It serializes the method name, id and subclass parameters into a
 * JSON-RPC 2.0 envelope, and each subclass supplies the PendingCall that later builds its typed
 * reply.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MymRpcRequest extends MymRpcPacket {

    private String method;

    public MymRpcRequest(int id, String methodName) {
        super(id, Type.REQUEST);
        method = methodName;
    }

    public MymRpcRequest(String methodName) {
        // The id is the hash code of a fresh Smack stanza id string, so it may be negative.
        super(StanzaIdUtil.newStanzaId().hashCode(), Type.REQUEST);
        method = methodName;
    }

    protected abstract JSONObject buildParams(JSONObject params) throws JSONException;

    public String toJsonString() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONObject params = new JSONObject();
            json.put("method", method);
            json.put("id", getId());
            json.put("params", buildParams(params));
            json.put("jsonrpc", "2.0");

        } catch (JSONException e) {
            // Any JSONException from buildParams yields an empty string rather than an exception.
            return "";
        }
        return json.toString();
    }

    public String getMethod() {
        return method;
    }

    public abstract PendingCall newPendingCall();
}
