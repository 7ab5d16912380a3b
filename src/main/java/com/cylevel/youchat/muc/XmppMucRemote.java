/*
 * Implements MucRoom.MucRemote with MucApi HTTP calls. It waits on each request's execute result
 * and turns a failed result into a MucPublishException. A successful enter also updates the local
 * repository for the room.
 */
package com.cylevel.youchat.muc;

import com.cylevel.youchat.api.http.ApiRequest;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.muc.repository.MucEventSource;
import com.cylevel.youchat.muc.repository.MucRepository;

import org.jxmpp.util.XmppStringUtils;

class XmppMucRemote implements MucRoom.MucRemote {
    private MucApi api;

    public XmppMucRemote() {
        api = new MucApi();
    }

    @Override
    public void enter(String node) throws MucPublishException {
        final ApiRequest<Void> request = api.enterRoom(node);
        ApiResult<Void> result = request.execute();
        if (!result.isSuccess()) {
            throw new MucPublishException(result.getError());
        }

        MucRepository repository = MucProvider.getRepository();
        String roomJid = XmppStringUtils.completeJidFrom(node, "conference.youchat");
        // The room event is recorded with empty text and XmppEvent as its source before the room
        // is marked active.
        repository.handleRoomEvent(roomJid, "", MucEventSource.XmppEvent);
        repository.setRoomActive(roomJid);
    }

    @Override
    public void publish(String node, boolean publish) throws MucPublishException {
        final ApiRequest<Void> request = api.publishRoom(node, publish);
        ApiResult<Void> result = request.execute();
        if (!result.isSuccess()) {
            throw new MucPublishException(result.getError().getMessage());
        }
    }
}
