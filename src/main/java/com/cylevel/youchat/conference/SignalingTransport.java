/*
 * Sends a request and returns a queue for its reply, along with the timeout to wait for that
 * reply.
 */
package com.cylevel.youchat.conference;

import com.cylevel.youchat.videosignaling.mymrpc.MymRpcRequest;
import com.cylevel.youchat.videosignaling.mymrpc.ResponseQueue;

public interface SignalingTransport {
    ResponseQueue sendRequest(MymRpcRequest request);
    long getTimeout();
}
