/*
 * A service that holds one GroupCall for its lifetime. The first onStartCommand builds the call
 * from the start intent's extras and drops it if the arguments are invalid or the call has already
 * ended. It then shows either an ongoing notification, for answered or self-initiated calls, or an
 * incoming call notification with decline and answer actions, and publishes the call through
 * GroupCallProvider. Later start commands are ignored while a call is held. Clients bind through
 * LocalBinder to reach the service object directly, which only works within the same process.
 */
package com.cylevel.youchat.groupcall.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.groupcall.GroupCallAction;
import com.cylevel.youchat.groupcall.domain.CallState;
import com.cylevel.youchat.groupcall.domain.GroupCall;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.util.StringUtils;

import java.util.List;
import java.util.UUID;

public class GroupCallService extends Service {
    /**
     * Both notification builders post under this id, so the ongoing notification replaces the
     * incoming one in place.
     */
    public static final int NOTIFICATION_ID = "youchat.group.call.notification.in,call".hashCode();
    private static final int INCOMING_NOTIFICATION_ID = "youchat.group.call.notification.incoming".hashCode();
    private static final String TAG = GroupCallService.class.getSimpleName();

    public class LocalBinder extends Binder {
        public GroupCallService getService() {
            return GroupCallService.this;
        }
    }

    /**
     * One binder per service instance, so every bind returns the same object.
     */
    private LocalBinder binder = new LocalBinder();

    /**
     * Set by the first valid onStartCommand and reset there only when the created call has already
     * ended. While it is non-null, later start commands do not rebuild it.
     */
    private GroupCall call;

    private NotificationCompat.Action createDeclineAction(String sid, Context context) {
        // --- notification setup for hang up button ---
        PendingIntent declineIntent = GroupCallNotificationActionsHandler.createDeclineIntent(context, sid);


        CharSequence title = context.getString(R.string.call_action_decline);
        // Colored action titles are used from Android N on; older versions get the plain string.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            SpannableString spannableString = new SpannableString(title);
            spannableString.setSpan(
                    new ForegroundColorSpan(0xFFF44336),
                    0,
                    spannableString.length(),
                    0);
            title = spannableString;
        }

        NotificationCompat.Action declineAction = new NotificationCompat.Action.Builder(R.drawable.ic_call_end, title, declineIntent).build();

        return declineAction;
    }

    private NotificationCompat.Action createAnswerAction(String sid, Context context, String joinKey) {
        // --- notification setup for answer button ---
        PendingIntent answerIntent = GroupCallNotificationActionsHandler.createAcceptIntent(context, sid, joinKey);


        CharSequence title = context.getString(R.string.call_action_answer);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            SpannableString spannableString = new SpannableString(title);
            spannableString.setSpan(
                    new ForegroundColorSpan(0xFF00AA00),
                    0,
                    spannableString.length(),
                    0);
            title = spannableString;
        }

        NotificationCompat.Action answerAction = new NotificationCompat.Action.Builder(R.drawable.ic_call_action, title, answerIntent).build();

        return answerAction;
    }

    private GroupCall createCall(Bundle args) {
        if (args == null)
            throw new IllegalArgumentException("args is null");

        // users, groupId and initiator are all required. A missing one throws
        // IllegalArgumentException, which onStartCommand catches before returning
        // START_NOT_STICKY.
        List<String> users = args.getStringArrayList("users");
        if (users == null || users.isEmpty())
            throw new IllegalArgumentException("'users' are null or empty");

        String groupId = args.getString("groupId");
        if (StringUtils.isNullOrEmpty(groupId))
            throw new IllegalArgumentException("'groupId' is null or empty");

        String callId = args.getString("sessionId");
        // Only null triggers a fresh random UUID, so an empty sessionId is kept as it is.
        if (callId == null)
            callId = UUID.randomUUID().toString();

        String initiator = args.getString("initiator");
        if (StringUtils.isNullOrEmpty(initiator))
            throw new IllegalArgumentException("'initiator' is null or empty");

        GroupCall.CallFactory callFactory = GroupCallProvider.getCallManager();
        String joinKey = args.getString("joinKey");
        GroupCall call;
        // A non-blank joinKey selects the join-key factory method. Null, empty or whitespace-only
        // keys fall back to create().
        if (!Strings.isEmptyOrWhitespace(joinKey)) {
            call = callFactory.createWithJoinKey(joinKey);
        } else
            call = callFactory.create();

        call.setParticipants(users);
        call.setLocalJid(groupId); // Set group used to launch the group call.
        call.setCallId(callId);
        call.setInitiatorJid(initiator);
        return call;
    }

    private void showIncomingCallNotification(Intent intent) {

        Bundle extras = intent.getExtras();
        // Without extras no notification is shown.
        if (extras == null) return;

        Intent callIntent = MainChatActivity.createGroupCallIntent(getBaseContext(), call);
        // All start extras are copied, so the full-screen activity gets the same arguments, and
        // joinKey is then read back from this copy.
        callIntent.putExtras(intent.getExtras());
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Request code 322 is also used by the ongoing notification's PendingIntent, so with
        // FLAG_UPDATE_CURRENT whichever is built later replaces the extras.
        PendingIntent intentPending = PendingIntent.getActivity(getBaseContext(), 322, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String joinKey = callIntent.getStringExtra("joinKey");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "you_chat_calls");
        builder.setSmallIcon(R.mipmap.ic_notifications_status_bar);
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory("call");
        builder.setVisibility(Notification.VISIBILITY_PUBLIC); // Ensure display in lock screen
        builder.setContentTitle(getString(R.string.group_call_notif_title_incoming));

        PendingIntent receiveIntent = GroupCallNotificationActionsHandler.createReceiveIntent(getBaseContext(), call.getCallId(), joinKey);
        // A tap on the body goes through the broadcast receiver as a RECEIVE action instead of
        // opening the activity directly.
        builder.setContentIntent(receiveIntent);

        builder.setFullScreenIntent(intentPending, true); // Used when receiver dont use custom view
        builder.addAction(createDeclineAction(call.getCallId(), getBaseContext())); // Reject btn
        // Both actions carry the same call id, which the receiver checks against the current call
        // before acting.
        builder.addAction(createAnswerAction(call.getCallId(), getBaseContext(), joinKey));

        Notification incomingCallNotification = builder.build();

        NotificationManager mNotificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, incomingCallNotification);
        // Calling startForeground with the same notification puts the service in the foreground
        // that a startForegroundService start requires.
        startForeground(NOTIFICATION_ID, incomingCallNotification);
    }

    private void showOngoingNotification() {
        Intent callIntent = MainChatActivity.createGroupCallIntent(getBaseContext(), call);
        callIntent.setAction(Intent.ACTION_MAIN);
        callIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent intentPending = PendingIntent.getActivity(getBaseContext(), 322, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "you_chat_calls");
        builder.setSmallIcon(R.mipmap.ic_notifications_status_bar);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setContentTitle(getString(R.string.group_call_notif_title));
        builder.setContentIntent(intentPending);

        Notification ongoingNotification = builder.build();

        NotificationManager mNotificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, ongoingNotification);
        startForeground(NOTIFICATION_ID, ongoingNotification);
    }

    public GroupCall getCall() {
        return call;
    }

    public void refreshNotification() {
        // Always shows the ongoing form, whatever the call state, so calling it while the call
        // rings swaps the incoming notification for the ongoing one under the same id.
        showOngoingNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (call == null) {
            try {
                // Argument checks happen in createCall. A bad start logs the error and leaves call
                // null, so a later start can try again.
                call = createCall(intent.getExtras());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "createGroupCall arguments error", e);
                return START_NOT_STICKY;
            }


            // The factory can return a call that has already ended; it is discarded so this start
            // does nothing.
            if (call.getState() == CallState.END) {
                // Call already ended
                Log.d(TAG, "onStartCommand: call already ended. ");
                call = null;
                return START_NOT_STICKY;
            }


            // && binds tighter than ||, so the ongoing notification shows when the action extra is
            // ANSWER or when this device started the call. Otherwise only a call still in INIT
            // rings, and any other state shows no notification but is still published.
            if (intent.getExtras().getString("action") != null && intent.getExtras().getString("action").equals(GroupCallAction.ANSWER.name()) || call.isInitiatedBySelf())
                showOngoingNotification();
            else if(call.getState() == CallState.INIT) {
                showIncomingCallNotification(intent);
                // The call leaves INIT only after the incoming notification is posted.
                call.startIncomingCall();
            }

            // The call is published even when neither notification branch ran.
            GroupCallProvider.getCallService().setCall(call);
        }

        // START_NOT_STICKY means the system does not recreate the service on its own if the
        // process is killed.
        return START_NOT_STICKY;
    }
}
