/*
 * Represents one group room by its full JID, sends room actions to a MucRemote and records the
 * public flag through a VisibilityListener. Instances come only from create, which sets all three
 * fields.
 */
package com.cylevel.youchat.muc;

import org.jxmpp.util.XmppStringUtils;

public class MucRoom {

    private VisibilityListener listener;
    private String roomJid;
    private MucRemote remote;

    private MucRoom() {
    }

    public static MucRoom create(String roomJid, MucRemote remote, VisibilityListener listener) {
        MucRoom room = new MucRoom();
        room.roomJid = roomJid;
        room.remote = remote;
        room.listener = listener;
        return room;
    }

    public void join() throws MucPublishException {
        remote.enter(XmppStringUtils.parseLocalpart(roomJid));
    }

    public void publish(boolean isPublic) throws MucPublishException {
        remote.publish(XmppStringUtils.parseLocalpart(roomJid), isPublic);
        // The local flag is updated only after the remote call returns; if publish throws, the
        // listener is not called.
        listener.setPublic(roomJid, isPublic);
    }

    public boolean isPublic(String jid) {
        return listener.isPublic(jid);
    }

    interface MucRemote {
        void publish(String node, boolean publish) throws MucPublishException;

        void enter(String room) throws MucPublishException;
    }

    public interface VisibilityListener {
        void setPublic(String roomJid, boolean isPublic);

        boolean isPublic(String roomJid);
    }
}
