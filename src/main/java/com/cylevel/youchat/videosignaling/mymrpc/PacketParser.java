/*
 * Classifies each incoming JSON text as a reply or a notification and builds the matching typed
 * object. Callers register a PendingCall under a request's id with addPending before sending. A
 * reply carrying that id is handed to the call's createResponse, and the entry is removed. Packets
 * with a method but no id go to NotificationRegistry, and anything unreadable becomes an
 * ErrorResponse.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PacketParser {

    private Map<Long, PendingCall> pendingCalls = new ConcurrentHashMap<>();
    private long timeoutMillis;

    private MymRpcResponse dispatchResponse(long id, JSONObject result) throws JSONException {
        // The entry is removed before createResponse runs, so a reply that fails to parse still
        // clears its pending call.
        PendingCall call = pendingCalls.get(id);
        removePending(id);
        return call.createResponse(result);
    }

    private void evictExpired() {

        Iterator<Map.Entry<Long, PendingCall>> iterator = pendingCalls.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Long, PendingCall> entry = iterator.next();
            // Eviction only happens when timeoutMillis is positive: with 30000, a call created 31
            // s ago is dropped.
            if (timeoutMillis > 0 && System.currentTimeMillis() - entry.getValue().getTimestamp() > timeoutMillis)
            {
                iterator.remove();
            }
        }
    }

    private boolean isPong(JSONObject result) {
        String value = result.optString("value", "");
        return "pong".equals(value);
    }

    /**
     * The id is checked first, so a packet with both id and method is treated as a reply.
     */
    public MymRpcPacket parse(String value) {
        MymRpcPacket result = null;

        try {
            JSONObject packet = new JSONObject(value);
            if (packet.has("id")) {
                long id = packet.getLong("id");
                if (packet.has("result")) {
                    JSONObject res = packet.getJSONObject("result");
                    // A pong is answered without consulting the pending calls:
                    // {"id":5,"result":{"value":"pong"}} gives SuccessResponse(5).
                    if (isPong(res)) {
                        result = new SuccessResponse((int)id);
                        removePending(id);
                    } else if (pendingCalls.containsKey(id)) {
                        result = dispatchResponse(id, res);
                    } else {
                        // A result for an unknown or already evicted id becomes an ERROR response
                        // carrying that id.
                        result = new ErrorResponse((int)id);
                    }
                } else if (packet.has("error")) {
                    // Todo: handle error
                    JSONObject error = packet.getJSONObject("error");
                    removePending(id);
                    result = new ErrorResponse();
                } else {
                    result = new ErrorResponse();
                    removePending(id);
                }
            } else if (packet.has("method")) {
                // Returns null when no parser matches the method name.
                result = NotificationRegistry.parse(packet.getString("method"), packet.getJSONObject("params"));
            } else {
                result = new ErrorResponse();
            }
        } catch (JSONException e) {
            result = new ErrorResponse();
            // Stale pending calls are swept only on this path.
            evictExpired();
        }
        return result;
    }
    public void removePending(long id) {
        pendingCalls.remove(id);
    }
    public void addPending(long id, PendingCall call) {
        pendingCalls.put(id, call);
    }
}
