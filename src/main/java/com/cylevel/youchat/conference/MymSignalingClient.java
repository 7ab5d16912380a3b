/*
 * Carries signaling requests and responses over one OkHttp WebSocket. Outgoing requests are
 * registered with the codec and given a ResponseQueue before being sent. Incoming text is parsed
 * by the codec; successful responses are offered to the waiting queues, and incoming requests go
 * to the handler subscribed for their method. The socket exists only after reconnect() has opened
 * it, so send, sendRequest and close need that call first.
 */
package com.cylevel.youchat.conference;

import android.util.Log;

import com.cylevel.youchat.videosignaling.mymrpc.MymRpcPacket;
import com.cylevel.youchat.videosignaling.mymrpc.MymRpcRequest;
import com.cylevel.youchat.videosignaling.mymrpc.MymRpcResponse;
import com.cylevel.youchat.videosignaling.mymrpc.PacketParser;
import com.cylevel.youchat.videosignaling.mymrpc.ResponseQueue;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class MymSignalingClient implements SignalingTransport {

    private static String serverUrl = "wss://sig.messenger.example:5543/room";
    /**
     * Queues for requests still waiting for a reply; it is a concurrent queue because the socket
     * thread removes entries while callers on other threads add them.
     */
    private final Collection<ResponseQueue> responseListeners = new ConcurrentLinkedQueue<>();
    /**
     * One handler per method name, so subscribing again for a method replaces the previous
     * handler; access is guarded by synchronizing on the map itself.
     */
    private final Map<String, PacketListener> handlers = new LinkedHashMap<>();
    private PacketParser codec;
    private WebSocket socket;
    private OkHttpClient client;
    private long timeoutMs = 20000l;

    public MymSignalingClient(PacketParser codec, OkHttpClient client) {
        this.codec = codec;
        this.client = client;
    }

    private ResponseQueue newResponseListener(long requestId) {
        return new ResponseQueue(requestId);
    }

    private WebSocket openSocket(OkHttpClient client, Request request) {
        return client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                Log.d("MYM_SOCKET", "RCV :Failure: " + (response != null ? response.toString() : t.getMessage()));
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                MymRpcPacket packet;
                Log.d("MYM_SOCKET", "RCV: " + text);
                packet = codec.parse(text);

                if (packet == null) {
                    return;
                }

                switch (packet.getType()) {
                    case RESPONSE:
                        handleResponse((MymRpcResponse) packet);
                        break;
                    case REQUEST:
                        dispatchRequest((MymRpcRequest) packet);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                Log.d("MYM_SOCKET", "RCV :Closed: " + reason);
            }

        });
    }

    private void notifyListeners(MymRpcResponse response) {
        // Every successful response goes to every registered queue. Each queue holds the request
        // id it was created with, and the queue that takes the reply to its request is let go.
        for (ResponseQueue listener: responseListeners) {
            if (listener.enqueue(response)) {
                responseListeners.remove(listener);
            }
        }
    }

    /**
     * Only successful responses reach the queues; any other response type is ignored here, which
     * leaves its queue registered.
     */
    private void handleResponse(MymRpcResponse response) {
        switch (response.getResponseType()) {
            case SUCCESSFUL:
                notifyListeners(response);
                break;
            default:
                break;
        }

    }

    /**
     * Handlers run inside the lock on the socket thread, so a subscribe call from another thread
     * waits until dispatch finishes.
     */
    private void dispatchRequest(MymRpcRequest packet) {
        synchronized (this.handlers) {
            for (String key: handlers.keySet()) {
                if (key.equals(packet.getMethod())) {
                    handlers.get(key).onPacket(packet);
                }
            }
        }
    }

    /**
     * Opens a new socket to the fixed server URL and replaces the field; any previous socket is
     * not closed here.
     */
    private void connect() {
        Request request = new Request.Builder()
                .get().url(serverUrl)
                .build();
        this.socket = openSocket(client, request);
    }

    @Override
    public long getTimeout() {
        return timeoutMs;
    }

    @Override
    public ResponseQueue sendRequest(MymRpcRequest request) {
        // The pending call is registered with the codec and the queue is added before the request
        // is sent, so a reply that arrives right away finds both already in place.
        this.codec.addPending(request.getId(), request.newPendingCall());

        final ResponseQueue listener = newResponseListener(request.getId());
        responseListeners.add(listener);

        this.send(request);
        return listener;
    }

    public void subscribe(String method, PacketListener handler) {
        synchronized (this.handlers) {
            this.handlers.put(method, handler);
        }
    }

    public void close() {
        // Code 1000 is the WebSocket normal-closure status.
        this.socket.close(1000, "Finished");
    }

    public void send(MymRpcRequest packet) {
        Log.d("MYM_SOCKET", "SNT: " + packet.toJsonString());
        this.socket.send(packet.toJsonString());
    }

    public void reconnect() {
        this.connect();
    }

}
