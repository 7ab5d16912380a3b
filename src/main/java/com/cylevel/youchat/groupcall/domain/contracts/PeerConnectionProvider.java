/*
 * Supplies the connection factory and ICE servers that PeerFactory needs.
 */
package com.cylevel.youchat.groupcall.domain.contracts;

import java.util.List;

import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public interface PeerConnectionProvider {
    PeerConnectionFactory createFactory();
    List<PeerConnection.IceServer> getIceServers();
}
