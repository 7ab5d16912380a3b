/*
 * Builds broadcast PendingIntents for the call notification buttons, and handles them when they
 * fire by dispatching on the action extra. Every intent shares one action string and carries the
 * button's action plus a session id (sid) and/or a peer jid as extras. Distinct request codes keep
 * the PendingIntents from replacing one another. onReceive first handles returning to a call,
 * calling back and opening a chat. It then resolves the CallSession for the sid and applies end or
 * answer according to the session's call state and held flag.
 */
package com.cylevel.youchat.calls.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.call.CallSignaling;
import com.cylevel.youchat.calls.util.NotificationUtils;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.NetworkUtil;

import java.util.UUID;

/**
 * This broadcast receiver handles the actions of the call notifications.
 */

public class NotificationActionsHandler extends BroadcastReceiver
{

    private static final String TAG = NotificationActionsHandler.class.getSimpleName();


    /**
     * Request code 1006 with FLAG_ONE_SHOT lets the answer button fire once, and
     * FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent so the latest sid is
     * delivered.
     */
    public static PendingIntent answerCallIntent(String sid) {
        Intent answerIntent = new Intent("com.cylevel.youchat.call.service.notify");
        answerIntent.putExtra("com.cylevel.youchat.call.service.action",
                "com.cylevel.youchat.call.service.action.answer.call");
        answerIntent.putExtra("com.cylevel.youchat.call.service.sid", sid);
        return PendingIntent.getBroadcast(App.getAppContext(), 1006, answerIntent,
                PendingIntent.FLAG_ONE_SHOT| PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A fresh random sid is attached so calling back starts a new session, and without
     * FLAG_ONE_SHOT the button can fire repeatedly.
     */
    public static PendingIntent callBackIntent(String jid) {
        Intent callBackIntent = new Intent("com.cylevel.youchat.call.service.notify");
        callBackIntent.putExtra("com.cylevel.youchat.call.service.action",
                "com.cylevel.youchat.call.service.action.call.back");
        callBackIntent.putExtra("com.cylevel.youchat.call.service.jid", jid);
        callBackIntent.putExtra("com.cylevel.youchat.call.service.sid", UUID.randomUUID().toString());
        return PendingIntent.getBroadcast(App.getAppContext(), 1003, callBackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * The same end action hangs up a ringing call or an ongoing one, depending on the call state
     * checked in onReceive.
     */
    public static PendingIntent endCallIntent(String sid) {
        Intent callBackIntent = new Intent("com.cylevel.youchat.call.service.notify");
        callBackIntent.putExtra("com.cylevel.youchat.call.service.action",
                "com.cylevel.youchat.call.service.action.end.call");
        callBackIntent.putExtra("com.cylevel.youchat.call.service.sid", sid);
        return PendingIntent.getBroadcast(App.getAppContext(), 1002, callBackIntent,
                 PendingIntent.FLAG_ONE_SHOT| PendingIntent.FLAG_UPDATE_CURRENT);
    }
    public static PendingIntent returnCallIntent(String sid) {
        Intent callBackIntent = new Intent("com.cylevel.youchat.call.service.notify");
        callBackIntent.putExtra("com.cylevel.youchat.call.service.action",
                "com.cylevel.youchat.call.service.action.return.call");
        callBackIntent.putExtra("com.cylevel.youchat.call.service.sid", sid);
        return PendingIntent.getBroadcast(App.getAppContext(), 1004, callBackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent startChatIntent(String jid) {
        Intent callBackIntent = new Intent("com.cylevel.youchat.call.service.notify");
        callBackIntent.putExtra("com.cylevel.youchat.call.service.action",
                "com.cylevel.youchat.call.service.action.start.chat");
        callBackIntent.putExtra("com.cylevel.youchat.call.service.jid", jid);
        return PendingIntent.getBroadcast(App.getAppContext(), 1005, callBackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getStringExtra("com.cylevel.youchat.call.service.action");
        String sid = intent.getStringExtra("com.cylevel.youchat.call.service.sid");
        String jid = intent.getStringExtra("com.cylevel.youchat.call.service.jid");

        // Returning to a call only rejoins an existing session, and an unknown sid is ignored.
        if("com.cylevel.youchat.call.service.action.return.call".equals(action)) {
            CallSession session = CallSession.getSession(sid);
            if(session != null) {
                session.joinFromNotification(context);
            }
            return;
        }

        // The missed call notification is dismissed before any check, so it disappears even when
        // the call back is refused for lack of network or a busy line.
        if("com.cylevel.youchat.call.service.action.call.back".equals(action)) {
            NotificationUtils.cancelMissedCallNotification(App.getAppContext());

            if(!NetworkUtil.isNetworkConnected()) {
                Toast.makeText(context, R.string.message_internet_connection_offline, Toast.LENGTH_LONG).show();
                return;
            }

            // A blank sid is replaced by a random one so the new session still has a key.
            if(Strings.isEmptyOrWhitespace(sid))
                sid = UUID.randomUUID().toString();

            // An active one-to-one session or a running group call blocks the call back, each with
            // its own busy message.
            if(CallSession.hasActiveSessions()) {
                Toast.makeText(App.getAppContext(), App.getAppContext().getString(R.string.call_busy_message), Toast.LENGTH_LONG).show();
                return;
            }
            if(GroupCallProvider.getCallService().getCall() != null) {
                Toast.makeText(App.getAppContext(), App.getAppContext().getString(R.string.group_call_p2p_call_busy), Toast.LENGTH_LONG).show();
                return;
            }

            // The session for this sid is reused or created, then joined the same way as returning
            // to a call.
            CallSession session = CallSession.getOrCreate(new CallSignaling.PeerInfo(jid, sid, true, false));

            session.joinFromNotification(context);

            return;
        }

        if("com.cylevel.youchat.call.service.action.start.chat".equals(action)) {
            NotificationUtils.cancelMissedCallNotification(App.getAppContext());

            // The conversation for jid is created if missing, and its jid selects the chat to
            // open.
            String chatParam = RealmUtil.getOrCreateConversation(jid).getJid();


            Intent i = MainChatActivity.createChatIdOrMessagesIntent(context, chatParam);
            // A random action makes each intent distinct, so this FLAG_ONE_SHOT PendingIntent with
            // request code 0 is never matched to an earlier one.
            i.setAction(UUID.randomUUID().toString());
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent ui = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT);

            try {
                ui.send();
            } catch (Exception e) {
                Log.e(TAG, "Unable to open chat", e);
            }
            return;
        }

        // End and answer need a live session. Without one, NotificationUtils.cancelNotification is
        // called with sid.hashCode() to clear what is left of the notification.
        CallSession session = CallSession.getSession(sid);
        if(session == null) {
            if(sid != null)
                NotificationUtils.cancelNotification(App.getAppContext(), sid.hashCode());
            Log.w(TAG, "NO Session for sid");
            return;
        }

        int callState = session.getCallState();
        // With any nonzero state, only end is acted on, and both the service side and the call
        // itself are torn down.
        if ("com.cylevel.youchat.call.service.action.end.call".equals(action) && callState != 0) {
            // Hang up on the ongoing call's notification, as the call screen's hang-up
            session.endCallOnService();
            session.rejectCall();
            return;
        }
        if(callState != 0 || session.isHeld()) {
            // the incoming call's actions are only handled while it rings and is not yet held
            return;
        }


        // Declining a ringing call marks the session held first, so a second tap on either button
        // stops at the check above.
        if ("com.cylevel.youchat.call.service.action.end.call".equals(action)) {
            session.setHeld(true);
            session.rejectCall();
            return;
        }
        if ("com.cylevel.youchat.call.service.action.answer.call".equals(action)) {
            // Answer also marks the session held before opening the call screen, which blocks a
            // repeated answer or decline from the notification.
            session.setHeld(true);
            session.refreshNotification();
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainChatActivity.class);
            // Adds the Intent that starts the Activity to the top of the stack
            Intent callActivityIntent = MainChatActivity.createChatSidIntent(context, sid);
            callActivityIntent.putExtra("com.cylevel.youchat.call.service.action", action);
            stackBuilder.addNextIntent(callActivityIntent);

            try {
                // Request code 0 with FLAG_UPDATE_CURRENT updates the extras of a matching pending
                // activity intent, so the current sid and action are delivered.
                PendingIntent piCallActivity = PendingIntent.getActivity(context, 0, callActivityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                piCallActivity.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "onReceive: ", e);
            }

            return;
        }


    }

}
