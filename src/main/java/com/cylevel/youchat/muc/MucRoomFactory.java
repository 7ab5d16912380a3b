/*
 * Builds a MucRoom wired to the server client and to the repository-backed visibility store.
 */
package com.cylevel.youchat.muc;

public class MucRoomFactory {
    public MucRoom createRoom(String roomJid) {
        return MucRoom.create(roomJid, new XmppMucRemote(), new RepositoryVisibilityBridge());
    }
}
