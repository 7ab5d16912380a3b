/*
 * Handles the broadcasts fired by the incoming call notification: the decline button, the answer
 * button and a tap on the notification body. It acts on the current group call. The three static
 * factories build package-scoped broadcasts that carry an action name, the call id and, for accept
 * and receive, the join key. Each factory uses its own request code, so the three PendingIntents
 * do not overwrite one another. onReceive drops any broadcast whose call id differs from the call
 * returned by GroupCallProvider.getCallService(). It then either declines the call or opens the
 * chat screen with an ANSWER or RECEIVE action.
 */
package com.cylevel.youchat.groupcall.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.groupcall.GroupCallAction;
import com.cylevel.youchat.groupcall.domain.CallState;
import com.cylevel.youchat.groupcall.domain.GroupCall;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;

public class GroupCallNotificationActionsHandler extends BroadcastReceiver {
    private static final String TAG = GroupCallNotificationActionsHandler.class.getSimpleName();

    /**
     * Intent to call {@link GroupCallNotificationActionsHandler} to decline incoming call.
     */
    public static PendingIntent createDeclineIntent(Context context, String sessionId) {
        Intent declineIntent = new Intent("com.cylevel.youchat.groupcall.service.notify");
        declineIntent.setPackage(context.getPackageName());
        declineIntent.putExtra("com.cylevel.youchat.groupcall.service.action", "com.cylevel.youchat.groupcall.service.action.decline.groupcall");
        declineIntent.putExtra("com.cylevel.youchat.groupcall.service.sid", sessionId);
        // With FLAG_ONE_SHOT the decline intent fires once. FLAG_UPDATE_CURRENT puts this session
        // id into an earlier decline intent with the same request code.
        return PendingIntent.getBroadcast(context, 11000, declineIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Intent to call {@link GroupCallNotificationActionsHandler} to accept incoming call.
     */
    public static PendingIntent createAcceptIntent(Context context, String sessionId, String joinKey) {
        Intent acceptIntent = new Intent("com.cylevel.youchat.groupcall.service.notify");
        acceptIntent.setPackage(context.getPackageName());
        acceptIntent.putExtra("com.cylevel.youchat.groupcall.service.action", "com.cylevel.youchat.groupcall.service.action.accept.groupcall");
        acceptIntent.putExtra("com.cylevel.youchat.groupcall.service.sid", sessionId);
        acceptIntent.putExtra("com.cylevel.youchat.groupcall.service.join.key", joinKey);
        return PendingIntent.getBroadcast(context, 11001, acceptIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }


    public static PendingIntent createReceiveIntent(Context context, String callid, String joinKey) {
        Intent receiveIntent = new Intent("com.cylevel.youchat.groupcall.service.notify");
        receiveIntent.setPackage(context.getPackageName());
        receiveIntent.putExtra("com.cylevel.youchat.groupcall.service.action", "com.cylevel.youchat.groupcall.service.action.receive.groupcall");
        receiveIntent.putExtra("com.cylevel.youchat.groupcall.service.sid", callid);
        receiveIntent.putExtra("com.cylevel.youchat.groupcall.service.join.key", joinKey);
        // Unlike decline and accept, this intent has no FLAG_ONE_SHOT, so tapping the notification
        // body can deliver it more than once.
        return PendingIntent.getBroadcast(context, 11002, receiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("com.cylevel.youchat.groupcall.service.action");
        String callid = intent.getStringExtra("com.cylevel.youchat.groupcall.service.sid");
        GroupCall call = GroupCallProvider.getCallService().getCall();

        // With no current call there is nothing to act on.
        if (call == null) return;

        // A missing sid extra gives null, which never equals the call id, so such broadcasts are
        // dropped here too.
        if (!call.getCallId().equals(callid)) {
            // The call id is different from current session
            return;
        }

        if ("com.cylevel.youchat.groupcall.service.action.decline.groupcall".equals(action)) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The notification is cancelled before the state check, so a decline tap clears it
                // even when the call is no longer incoming.
                notificationManager.cancel(GroupCallService.NOTIFICATION_ID);
            }

            if (call.getState().equals(CallState.INCOMING_CALL))
                call.declineIncomingCall();
        } else if ("com.cylevel.youchat.groupcall.service.action.accept.groupcall".equals(action)) {
            // Accept applies only while the call is still ringing. A tap that arrives after the
            // call was answered or ended does nothing.
            if (call.getState() != CallState.INCOMING_CALL)
                return;

            // Asks the call service to redraw its notification before the call screen opens.
            GroupCallProvider.getCallService().refreshCallNotification();

            Intent callIntent = MainChatActivity.createGroupCallIntent(context, call);
            callIntent.putExtra("action", GroupCallAction.ANSWER.name());
            // The join key from the tapped action is forwarded unchanged under the extra name
            // joinKey.
            callIntent.putExtra("joinKey", intent.getStringExtra("com.cylevel.youchat.groupcall.service.join.key"));

            try {
                // Accept and receive both use request code 323 with FLAG_UPDATE_CURRENT, so they
                // share one activity PendingIntent whose extras each send replaces.
                PendingIntent.getActivity(context, 323, callIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "onReceive: Canceled accept call intent. ", e);
            }
        } else if ("com.cylevel.youchat.groupcall.service.action.receive.groupcall".equals(action)) {

            // This comparison depends on the order in which CallState is declared. Any state
            // declared after INCOMING_CALL counts as past ringing and is ignored, while INIT and
            // other earlier states still open the screen.
            if (call.getState().ordinal() > CallState.INCOMING_CALL.ordinal())
                return;

            Intent callIntent = MainChatActivity.createGroupCallIntent(context, call);
            callIntent.putExtra("action", GroupCallAction.RECEIVE.name());
            callIntent.putExtra("joinKey", intent.getStringExtra("com.cylevel.youchat.groupcall.service.join.key"));

            try {
                PendingIntent.getActivity(context, 323, callIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "onReceive: Canceled accept call intent. ", e);
            }
        }
    }
}
