/*
 * Callback that receives an incoming signaling request for its subscribed method.
 */
package com.cylevel.youchat.conference;

import com.cylevel.youchat.videosignaling.mymrpc.MymRpcRequest;

public interface PacketListener {
    void onPacket(MymRpcRequest packet);
}
