package com.cylevel.youchat.call;

import android.util.Log;

import com.cylevel.youchat.call.history.CallRecord;
import com.cylevel.youchat.call.history.CallRepository;

import java.util.Date;

import org.jxmpp.util.XmppStringUtils;

/**
 * The call history entry of one call session. The call is started as incoming (type 0) or active
 * outgoing (type 1), and saved once, when the session ends: a connected call keeps its direction
 * and gets its connect time as start, an unconnected one gets the status given (2 missed, 3
 * rejected, 4 outgoing not answered). As the session fills PeerInfo, displayName is the partner's
 * jid, peerId the session id, isVideo tells the calling side and muted a video call.
 */
public class CallLogger {

    private static final String TAG = "CallState2";

    private CallRecord record;
    private boolean accepted;
    private boolean saved;

    private static void store(final CallRecord record) {
        CallRepository.create(new CallRepository.RepositoryCallback() {
            @Override
            public void onReady(final CallRepository repository) {
                repository.save(record, new CallRepository.SaveCallback() {
                    @Override
                    public void onError(String message) {
                        Log.w(TAG, message);
                        repository.close();
                    }

                    @Override
                    public void onSaved() {
                        repository.close();
                    }
                });
            }
        });
    }

    public static void saveMissedCall(String sid, String jid, boolean video, Date date) {
        CallRecord record = new CallRecord(sid, XmppStringUtils.parseBareJid(jid), video ? 1 : 0);
        record.setDate(date);
        record.setStartTime(date);
        record.setStopTime(date);
        record.setType(2);
        store(record);
    }

    private synchronized void start(String sid, String jid, boolean video, int type) {
        if (record == null) {
            record = new CallRecord(sid, XmppStringUtils.parseBareJid(jid), video ? 1 : 0);
            record.setType(type);
        }
    }

    public void addIncomingCall(String sid, String jid, boolean video) {
        start(sid, jid, video, 0);
    }

    public void addActiveCall(String sid, String jid, boolean video) {
        start(sid, jid, video, 1);
    }

    public synchronized void markAccepted(String sid) {
        accepted = true;
    }

    public synchronized void markDeclined(String sid) {
        if (record != null) {
            record.setStopTime(new Date());
        }
    }

    public synchronized void markFinished(String sid) {
        if (record != null) {
            record.setStopTime(new Date());
        }
    }

    /**
     * Saves with the status an unconnected call gets by its direction: an outgoing one stays
     * outgoing, an incoming one not accepted is rejected.
     */
    public void save(CallSignaling.PeerInfo args, Date connectTime) {
        int status = args.isVideo ? 1 : (accepted ? 0 : 3);
        saveWithStatus(args, connectTime, status);
    }

    public synchronized void saveWithStatus(CallSignaling.PeerInfo args, Date connectTime, int status) {
        if (saved) {
            return;
        }
        saved = true;
        start(args.peerId, args.displayName, args.muted, args.isVideo ? 1 : 0);
        if (connectTime != null) {
            record.setStartTime(connectTime);
            record.setType(args.isVideo ? 1 : 0);
        } else {
            record.setStartTime(record.getDate());
            record.setType(status);
        }
        store(record);
    }
}
