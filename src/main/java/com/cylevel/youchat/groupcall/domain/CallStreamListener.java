/*
 * Receives each remote media stream that a GroupCallPeer reports.
 */
package com.cylevel.youchat.groupcall.domain;

import org.webrtc.MediaStream;

public interface CallStreamListener {
    void onStreamAdded(GroupCallPeer call, MediaStream stream);
}
