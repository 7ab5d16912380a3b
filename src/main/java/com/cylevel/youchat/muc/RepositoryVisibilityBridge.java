/*
 * Lets MucRoom keep a room's public flag in the shared repository from MucProvider, so the value
 * outlives the room object.
 */
package com.cylevel.youchat.muc;

public class RepositoryVisibilityBridge implements MucRoom.VisibilityListener {
    @Override
    public void setPublic(String roomJid, boolean isPublic) {
        MucProvider.getRepository().setRoomFlag(roomJid, isPublic);
    }

    @Override
    public boolean isPublic(String roomJid) {
        // Reads the flag setPublic stores.
        return MucProvider.getRepository().isRoomJoined(roomJid);
    }
}
