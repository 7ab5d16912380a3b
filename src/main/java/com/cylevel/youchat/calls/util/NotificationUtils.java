/*
 * Builds and posts Android notifications for one-to-one calls (incoming, ongoing and missed),
 * registers the app's notification channels, and turns Firebase push payloads into call events.
 * Push handling takes one of two paths: handleCallDataPush reads a JSON "callData" field and
 * drives CallSession by session id, while handleGroupCallPush parses the flat data map into
 * GroupCallParams and passes the resulting extension to the group call repository on the primary
 * handler. Each builder uses a channel id that createNotificationChannels registers, so on Android
 * O and later that method must run before a notification is posted, or the system drops it. Call
 * pushes more than 30 seconds old are ignored, except that a stale one-to-one proposal becomes a
 * missed call. The missed-call notification is built only after the caller's contact card arrives
 * from the vCard loader.
 */
package com.cylevel.youchat.calls.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.calls.service.NotificationActionsHandler;
import com.cylevel.youchat.calls.ui.call.CallActivity;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.groupcall.data.xmpp.AcceptExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallDeclineExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallType;
import com.cylevel.youchat.groupcall.data.xmpp.InviteExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallProposeExtension;
import com.cylevel.youchat.groupcall.domain.contracts.CallEventListener;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.message.Session;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.notifications.NotificationHelper;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DateUtil;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.model.Contact;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;
import com.cylevel.youchat.xmpp.XmppConnectionManager;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jxmpp.util.XmppStringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Stateless holder of static helpers; nothing here keeps state between calls except the fixed
 * missed-call id.
 */
public class NotificationUtils {
    /**
     * String.hashCode is fixed by the Java spec, so this id is the same on every run. Every missed
     * call reuses it, so a new missed call replaces the one already showing and
     * cancelMissedCallNotification clears it.
     */
    public static final int missedCallNotificationId = "incoming.in.missed".hashCode();
    private static final String TAG = NotificationUtils.class.getSimpleName();

    /**
     * Returns a finished Notification for the caller to post. fullScreenIntent serves as both the
     * full-screen launch and the tap action. The Decline action is added before Answer, which
     * fixes their order on screen.
     */
    public static Notification buildIncomingCallNotification(Context context, String sessionId,
                                                             String username, boolean video, PendingIntent fullScreenIntent) {
        Intent answerIntent = new Intent(context, CallActivity.class);
        answerIntent.putExtra("com.cylevel.youchat.calls.SID", sessionId);
        answerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Bare JID without resource
        String xmppUsername = XmppStringUtils.parseBareJid(username);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "you_chat_calls");
        // Priority, category and public visibility govern heads-up display and lock-screen content
        // before Android O. From O on, the "you_chat_calls" channel importance set in
        // createChannel governs instead.
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setContentTitle(context.getString(video ? R.string.call_incoming_video_call :
                R.string.call_incoming_call));
        builder.setContentText(context.getString(R.string.call_tap_to_open_call));
        // With highPriority true, the system may start fullScreenIntent directly, for example
        // while the screen is locked, instead of only showing a heads-up entry.
        builder.setFullScreenIntent(fullScreenIntent, true);
        builder.setContentIntent(fullScreenIntent);
        builder.addAction(buildDeclineAction(context, sessionId));
        builder.addAction(buildAnswerAction(context, sessionId));

        // The avatar is looked up by bare JID, so a username such as "bob@host/phone" and
        // "bob@host" give the same picture. When no avatar exists, the call or video icon is
        // decoded and used as the large icon.
        Bitmap avatar = NotificationHelper.loadCircularAvatar(xmppUsername);
        builder.setSmallIcon(video ? R.drawable.ic_video : R.drawable.ic_call);
        if (avatar != null) {
            builder.setLargeIcon(avatar);
        } else {
            builder.setLargeIcon(
                    BitmapFactory.decodeResource(context.getResources(),
                            video ? R.drawable.ic_video : R.drawable.ic_call));
        }
        // Ongoing stops the user from swiping the ringing notification away. Auto-cancel removes
        // it when its content intent is tapped.
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        // setShowWhen is only called from API 17 on; below that the builder's default timestamp
        // display is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setShowWhen(false);
        }

        return builder.build();
    }

    /**
     * Returns the builder unbuilt, so the caller can still change it before calling build. It has
     * a single Hang up action, and tapping it returns to the call through
     * NotificationActionsHandler.
     */
    public static NotificationCompat.Builder buildOngoingCallNotification(Context context, String sessionId,
                                                                          String username,
                                                                          boolean video) {
        String xmppUsername = XmppStringUtils.parseBareJid(username);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "you_chat_calls");
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        builder.setContentText(context.getString(R.string.call_tap_to_return_to_call));
        builder.setContentTitle(context.getString(video ? R.string.call_ongoing_video_call : R.string.call_ongoing_call));

        Bitmap avatar = NotificationHelper.loadCircularAvatar(xmppUsername);
        builder.setSmallIcon(video ? R.drawable.ic_video : R.drawable.ic_call);

        // Falls back to the call or video icon, matching the small icon, when the contact has no
        // avatar.
        if (avatar == null) {
            avatar = BitmapFactory.decodeResource(context.getResources(),
                    video ? R.drawable.ic_video : R.drawable.ic_call);
        }
        builder.setLargeIcon(avatar);
        builder.setContentIntent(NotificationActionsHandler.returnCallIntent(sessionId));
        builder.addAction(buildHangupAction(context, sessionId));
        builder.setOngoing(true);
        return builder;
    }

    /**
     * Does nothing below Android O, or when the NotificationManager cannot be obtained.
     * Registering an id that already exists does not change that channel's importance, so edits to
     * importance in createChannel reach only fresh installs or newly added ids.
     */
    public static void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                createChannel(notificationManager, "you_chat_message");
                createChannel(notificationManager, "you_chat_calls");
                createChannel(notificationManager, "you_chat_step_club");
                createChannel(notificationManager, "you_chat_other");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(NotificationManager notificationManager, String channelId) {
        String channelName;
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        switch (channelId) {
            case "you_chat_message":
                channelName = App.getAppContext().getString(R.string.notification_channel_message);
                break;
            case "you_chat_calls":
                channelName = App.getAppContext().getString(R.string.notification_channel_call);
                importance = NotificationManager.IMPORTANCE_HIGH;
                break;
            case "you_chat_step_club":
                channelName = App.getAppContext().getString(R.string.notification_channel_step_club);
                importance = NotificationManager.IMPORTANCE_MIN;
                break;
            case "you_chat_other":
                channelName = App.getAppContext().getString(R.string.notification_channel_other);
                importance = NotificationManager.IMPORTANCE_HIGH;
                break;
            default:
                channelName = App.getAppContext().getString(R.string.notification_channel_other);
                break;
        }
        NotificationChannel notificationChannel = new NotificationChannel(
                channelId, channelName, importance);
        // The "other" channel stays silent and shows no launcher badge even though its importance
        // is high.
        if ("you_chat_other".equals(channelId)) {
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
        }
        // The calls channel plays no sound of its own (null sound URI), with no vibration or
        // lights. The ringtone usage is still set as its audio attributes.
        if (channelId.equals("you_chat_calls")) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            notificationChannel.setSound(null, audioAttributes);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
        }
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Removes whatever missed-call notification is showing, since all of them share one id.
     */
    public static void cancelMissedCallNotification(Context context) {
        cancelNotification(context, missedCallNotificationId);
    }

    /**
     * The value given as tag is passed to NotificationManager.cancel as the notification id, so it
     * must match the id used in showNotification.
     */
    public static void cancelNotification(Context context, int tag) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(tag);
        }
    }

    /**
     * Posting with an id already in use replaces that notification instead of adding a second one.
     */
    public static void showNotification(Context context, Notification notification, int id) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(id, notification);
        }
    }

    /**
     * Returns at once when the username normalizes to an empty id. Otherwise it subscribes to the
     * vCard loader stream and then asks the loader for this contact. The notification appears only
     * when a matching card is emitted, so if none ever arrives nothing is shown.
     */
    public static void showMissedCallNotification(final Context context, String username,
                                                  final boolean video, final Date callStartTime) {
        final String xmppUsername = NotificationHelper.normalizeChatId(username);
        if (StringUtils.isEmpty(xmppUsername)) {
            return;
        }

        final VCardLoader vCardLoader = VCardLoaderFactory.create();
        // A one-slot array lets the anonymous consumer reach its own Disposable, because a
        // captured local must be effectively final. If the loader emits during subscribe, the slot
        // is still null at that moment, which is why the null check below is needed.
        Disposable[] disposables = new Disposable[1];
        disposables[0] = vCardLoader.observe().subscribe(new Consumer<Contact>() {
            @Override
            public void accept(Contact vCard) {
                // The loader stream can carry cards for other contacts. Only the card whose id
                // equals the normalized username goes on.
                if (vCard == null || !vCard.getId().equals(xmppUsername))
                    return;
                // Disposes after the first matching card, so one request produces at most one
                // notification.
                if (disposables[0] != null && !disposables[0].isDisposed()) {
                    disposables[0].dispose();
                }
                String title = vCard.getDisplayName();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                        "you_chat_calls");
                // Default priority and message category, unlike the incoming-call notification, so
                // a missed call does not pop up as a call.
                builder.setPriority(Notification.PRIORITY_DEFAULT);
                builder.setCategory(Notification.CATEGORY_MESSAGE);
                builder.setContentTitle(title);
                builder.setContentText(context.getString(video ?
                        R.string.call_missed_video_call : R.string.call_missed_audio_call));

                Bitmap avatar = NotificationHelper.loadCircularAvatar(xmppUsername);
                builder.setSmallIcon(R.drawable.ic_call_missed_notif);
                // The timestamp shows when the call started, not when the notification was posted.
                builder.setWhen(callStartTime.getTime());
                builder.setShowWhen(true);
                builder.setLargeIcon(avatar != null ? avatar : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_call_missed_notif));

                // Adds the parent stack of MainChatActivity, so Back from the opened chat page
                // returns through that stack instead of leaving the app.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addParentStack(MainChatActivity.class);

                // Opens MainChatActivity at page index 1 for this contact.
                stackBuilder.addNextIntent(MainChatActivity.createIntentForPageAndUser(context,
                        1, xmppUsername));
                // With FLAG_ONE_SHOT, the PendingIntent can fire only once. Request code 0 means
                // later missed-call notifications reuse the same intent slot, so
                // FLAG_UPDATE_CURRENT replaces its extras with the latest contact's.
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                );
                builder.setContentIntent(pendingIntent);

                // Call back is added before Send message, which fixes their order on screen.
                builder.addAction(buildCallBackAction(context, xmppUsername));
                builder.addAction(buildMessageAction(context, xmppUsername));

                builder.setAutoCancel(true);

                // Shares the fixed missed-call id, so this replaces any earlier missed-call
                // notification.
                showNotification(context, builder.build(), missedCallNotificationId);
            }
        });
        vCardLoader.request(xmppUsername);
    }

    /**
     * Parses the push into GroupCallParams and dispatches on its type flag. Each listener call
     * runs on the primary handler. Any exception, whether from parsing, validation or reading the
     * listener, ends handling with no event delivered.
     */
    public static void handleGroupCallPush(RemoteMessage message) {
        try {
            final GroupCallParams params = GroupCallParams.create(message);
            final CallEventListener listener = GroupCallProvider.getCallRepository();
            if (params.isPropose) {
                // Proposals more than 30000 ms old are dropped. Example: a proposal sent 31 s ago
                // is ignored, and one sent 29 s ago is delivered. When the push has no sent time
                // and no "time" field, its time is the moment of parsing, so it always passes this
                // check.
                if (params.getTime().before(new Date(new Date().getTime() - 30000))) {
                    // Ignore old proposals
                    return;
                }
                App.getPrimaryHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A proposal is delivered as a peer message built by buildAcceptExtension.
                        listener.onPeerMessage(params.gcSenderId, params.buildAcceptExtension(), false);
                    }
                });
            } else if (params.isAccept) {
                // Accept and end pushes have no age check here. They reach the listener 1500 ms
                // after being posted to the primary handler.
                App.getPrimaryHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStateUpdate(params.gcSenderId, params.buildProposeStanza(), false);
                    }
                }, 1500);
            } else if (params.isEnd) {
                App.getPrimaryHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCallDeclined(params.gcSenderId, params.buildDeclineExtension(), false);
                    }
                }, 1500);
            } else if (params.isInvite) {
                // Invites use the same 30-second cutoff as proposals.
                if (params.getTime().before(new Date(new Date().getTime() - 30000))) {
                    // Ignore old invites
                    return;
                }

                App.getPrimaryHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRoomMessage(params.gcSenderId, params.buildInviteExtension(), false);
                    }
                });
            }
        } catch (Exception e) {
            // Malformed group call pushes are ignored
        }
    }

    /**
     * Starts the incoming call through CallSession, then writes displayName as the caption of the
     * stored chat session's profile attachment. A missing "callType" throws JSONException before
     * the call starts, and handleCallDataPush catches it.
     */
    private static void handleProposeCallPush(JSONObject jsonData, String caller,
                                              final String displayName, final String sessionId, Context context) throws JSONException {
        final String xmppUser = XmppStringUtils.parseBareJid(caller);
        boolean video = "video".equals(jsonData.getString("callType"));

        Log.d(TAG, "RECEIVED PROPOSE PUSH");
        // The call is started before the Realm write, so the call still rings when no stored
        // session or profile exists; the transaction then returns without changes.
        CallSession.handleIncomingCall(sessionId, caller, video, context);

        RealmThreads.getChatThread().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Looks the session up by bare JID, because the username field is compared against
                // the caller with its resource stripped.
                Session session = realm.where(Session.class).equalTo("username", xmppUser).findFirst();
                if (session == null) return;
                Attachment profileAttachment = session.getProfile();
                if (profileAttachment == null) return;
                profileAttachment.setCaption(displayName);
            }
        });
    }

    /**
     * Compares the username with the user of the current XMPP connection for the saved
     * credentials. Returns false when there is no manager or no connection, so the push is then
     * treated as coming from someone else.
     */
    private static boolean isOwnUser(String username) {
        AppPreferences prefs = AppPreferences.getInstance();
        XmppConnectionManager manager = XmppConnectionHolder.getManager(prefs.getUserName(),
                prefs.getAccessToken());

        return manager != null
                && manager.getConnection() != null
                && username.equals(manager.getConnection().getUser());
    }

    /**
     * True whenever the "callData" key exists, even if its value is null; the value is parsed
     * later in handleCallDataPush.
     */
    public static boolean hasCallData(Map data) {
        return data != null && data.containsKey("callData");
    }

    /**
     * Checks only that the keys exist. Empty values for "from" and "sessionId" are rejected later,
     * and "displayName" is not checked here, so its absence makes getString throw JSONException in
     * the caller.
     */
    private static boolean validateCallData(JSONObject jsonData) {
        if (!jsonData.has("from")) {
            Log.e(TAG, "Missing from param in callData");
            return false;
        }
        if (!jsonData.has("sessionId")) {
            Log.e(TAG, "Missing sessionId in callData");
            return false;
        }
        if (!jsonData.has("actionType")) {
            Log.e(TAG, "Missing actionType in callData");
            return false;
        }

        return true;
    }

    /**
     * Reads the "callData" JSON, checks it, and branches on "actionType". A stale proposal becomes
     * a missed call; a stale push of any other action is dropped. Fresh pushes either start an
     * incoming call or act on an existing CallSession on the main thread. JSON errors are logged
     * and the push is dropped.
     */
    public static void handleCallDataPush(RemoteMessage message) {
        Context context = App.getAppContext();
        Map<String, String> data = message.getData();

        try {
            JSONObject jsonData = new JSONObject(data.get("callData"));

            if (!validateCallData(jsonData)) {
                return;
            }

            final String caller = jsonData.getString("from");
            final String displayName = jsonData.getString("displayName");
            final String sessionId = jsonData.getString("sessionId");
            // The action type is compared with equals on the raw value, so a non-string value
            // matches no branch and the push is ignored.
            boolean isPropose = "proposeCall".equals(jsonData.get("actionType"));
            boolean isAccept = "remoteAcceptCall".equals(jsonData.get("actionType"));
            boolean isRemoteEnd = "remoteEndCall".equals(jsonData.get("actionType"));
            boolean isEnd = "endCall".equals(jsonData.get("actionType"));
            Log.d(TAG, "Push message with call info received: " + data.toString());
            if (StringUtils.isEmpty(sessionId)) {
                Log.e(TAG, "NO SID in remote push notif, ignoring it");
                return;
            }
            if (StringUtils.isEmpty(caller)) {
                Log.e(TAG, "NO FROM in remote push notif, ignoring it");
                return;
            }

            // getSentTime is milliseconds since the epoch as set by the sender, so clock
            // differences between the server and the device shift the 30-second window.
            Date sentTime = new Date(message.getSentTime());
            if (isPropose) {
                boolean video = "video".equals(jsonData.getString("callType"));
                // Example: a proposal sent 45 s ago gives 45 > 30 and is shown as a missed call
                // stamped with its sent time. One sent 30 s ago or less rings normally.
                if (DateUtil.elapsedTime(sentTime, new Date(), TimeUnit.SECONDS) > 30) {
                    CallSession.showMissedCall(sessionId, caller, video, sentTime);
                } else {
                    handleProposeCallPush(jsonData, caller, displayName, sessionId, context);
                }
            } else if (isEnd) {
                if (DateUtil.elapsedTime(sentTime, new Date(), TimeUnit.SECONDS) > 30) {
                    return;
                }
                // Session lookup and state changes happen on the main thread. A null session means
                // no call with this id exists on the device, and the push then has no effect.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallSession callSession = CallSession.getSession(sessionId);
                        if (callSession != null) {
                            callSession.onConnected();
                        }
                    }
                });
            } else if (isAccept) {
                if (DateUtil.elapsedTime(sentTime, new Date(), TimeUnit.SECONDS) > 30) {
                    return;
                }
                // Accept pushes from the signed-in user's own connection are ignored.
                if (isOwnUser(caller)) {
                    return; // Ignore pushes about own user's calls
                }
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallSession callSession = CallSession.getSession(sessionId);
                        if (callSession != null) {
                            callSession.endUnanswered();
                        }
                    }
                });
            } else if (isRemoteEnd) {
                if (DateUtil.elapsedTime(sentTime, new Date(), TimeUnit.SECONDS) > 30) {
                    return;
                }
                // Remote-end pushes from the signed-in user's own connection are ignored, like
                // accept pushes.
                if (isOwnUser(caller)) {
                    return; // Ignore pushes about own user's calls
                }
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallSession callSession = CallSession.getSession(sessionId);
                        if (callSession != null) {
                            callSession.endUnanswered();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            Log.e(TAG, "ERROR :Unable to parse callData json.", e);
        }
    }

    /**
     * Version "urn:xmpp:yc:avc:1" allows the types propose, accept and end, and version
     * "urn:xmpp:yc:avc:2" allows only invite. Example: type "invite" with version 1 returns false.
     * Any other version returns false.
     */
    public static boolean isCallMessage(Map<String, String> data) {
        if (data == null || !data.containsKey("type") || !data.containsKey("ver")) {
            return false;
        }

        String msgKey = data.get("type");
        String msgProtoVersion = data.get("ver");
        // A key can exist with a null value, so null is checked here; a null version would make
        // the switch throw.
        if (msgProtoVersion == null) {
            return false;
        }

        switch (msgProtoVersion) {
            case "urn:xmpp:yc:avc:1":
                return "propose".equals(msgKey) || "accept".equals(msgKey) || "end".equals(msgKey);
            case "urn:xmpp:yc:avc:2":
                return "invite".equals(msgKey);
            default:
                return false;
        }
    }

    /**
     * From API 24 on, the title is wrapped in a span with a fixed opaque color. Below that, the
     * plain string is used.
     */
    private static NotificationCompat.Action buildAnswerAction(Context context,String sessionId) {
        CharSequence actionTitle = context.getString(R.string.call_action_answer);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SpannableString colorTitle = new SpannableString(actionTitle);
            colorTitle.setSpan(new ForegroundColorSpan(0xFF00AA00), 0,
                    colorTitle.length(), 0);
            actionTitle = colorTitle;
        }
        PendingIntent pendingIntent = NotificationActionsHandler.answerCallIntent(sessionId);
        return new NotificationCompat.Action.Builder(R.drawable.ic_call_action,
                actionTitle, pendingIntent).build();
    }

    /**
     * Starts a new call to the contact through NotificationActionsHandler.
     */
    private static NotificationCompat.Action buildCallBackAction(Context context,String xmppUsername) {
        PendingIntent pendingIntent = NotificationActionsHandler.callBackIntent(xmppUsername);
        return new NotificationCompat.Action.Builder(R.drawable.ic_call_action,
                context.getString(R.string.call_action_call_back), pendingIntent).build();
    }

    /**
     * Uses the same end-call intent as buildHangupAction; only the label, the icon usage and the
     * colored title from API 24 differ.
     */
    private static NotificationCompat.Action buildDeclineAction(Context context,String sessionId) {
        CharSequence actionTitle = context.getString(R.string.call_action_decline);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SpannableString colorTitle = new SpannableString(actionTitle);
            colorTitle.setSpan(new ForegroundColorSpan(0xFFF44336), 0,
                    colorTitle.length(), 0);
            actionTitle = colorTitle;
        }
        PendingIntent pendingIntent = NotificationActionsHandler.endCallIntent(sessionId);
        return new NotificationCompat.Action.Builder(R.drawable.ic_call_end,
                actionTitle, pendingIntent).build();
    }

    private static NotificationCompat.Action buildHangupAction(Context context, String sessionId) {
        PendingIntent pendingIntent = NotificationActionsHandler.endCallIntent(sessionId);
        return new NotificationCompat.Action.Builder(R.drawable.ic_call_end,
                context.getString(R.string.call_action_hangup), pendingIntent).build();
    }

    /**
     * Opens a chat with the contact through NotificationActionsHandler.
     */
    private static NotificationCompat.Action buildMessageAction(final Context context, String xmppUsername) {
        PendingIntent pendingIntent = NotificationActionsHandler.startChatIntent(xmppUsername);
        return new NotificationCompat.Action.Builder(R.drawable.ic_profile_view_start_chat,
                context.getString(R.string.call_action_send_message), pendingIntent).build();
    }

    /**
     * Raised when a group call push fails validation or its stanza cannot be parsed. The second
     * constructor keeps the parser exception as the cause.
     */
    static class GroupCallParamsException extends Exception {

        public GroupCallParamsException(String msg) {
            super(msg);
        }

        public GroupCallParamsException(String msg, Exception cause) {
            super(msg, cause);
        }
    }

    /**
     * Holds the fields of one group call push. The constructor reads the raw strings and works out
     * the time, then validate sets exactly one type flag, filters participants and derives
     * gcSenderId. An instance exists only if every check passed, and the build methods turn it
     * into the extension each listener call needs.
     */
    static class GroupCallParams {
        static final String LOG_TAG = "NotificationUtils$j";

        String type;
        private List<String> participants;
        private String participantsJson;
        private String callType;
        private String joinKey;
        private String sid;
        private String reason;
        private Date time;
        private String stanzaXml;
        private Map<String, String> data;
        String gcSenderId;
        boolean isPropose;
        boolean isAccept;
        boolean isEnd;
        boolean isInvite;

        static GroupCallParams create(RemoteMessage msg) throws GroupCallParamsException, JSONException {
            return new GroupCallParams(msg);
        }

        GroupCallParams(RemoteMessage msg) throws GroupCallParamsException, JSONException {
            data = msg.getData();
            type = data.get("type");
            participantsJson = data.get("participants");
            callType = data.get("callType");
            joinKey = data.get("jk");
            sid = data.get("sid");
            reason = data.get("reason");
            stanzaXml = data.get("stanzaXml");
            // Time comes from the message's sent time. If that is 0, it comes from the numeric
            // "time" field; if that is also 0, missing or unreadable, the current time is used.
            // Example: sent time 0 and "time" of "abc" gives a logged warning, then the current
            // time.
            long time = msg.getSentTime();
            if (time == 0) {
                // Fall back to the 'time' field of the data map
                time = parseLongField(data, "time");
                if (time == 0) {
                    // If 'time' is omitted, assume now
                    time = System.currentTimeMillis();
                }
            }

            this.time = new Date(time);

            validate();
        }

        /**
         * Returns 0 for a missing key, a null value or an unparsable value. Because of this, a
         * literal "0" cannot be told apart from a missing field.
         */
        private long parseLongField(Map<String, String> data, String fieldName) {
            if (!data.containsKey(fieldName)) return 0;

            String longword = data.get(fieldName);
            try {
                return Long.parseLong(longword, 10);
            } catch (NumberFormatException e) {
                Log.w(LOG_TAG, "Invalid message field '" + fieldName + "' value: '" + longword + "'");
                return 0;
            }
        }

        /**
         * Builds MUC JID (room JID with resource part) from the message stanza.
         */
        private String buildGroupCallId(String stanza) throws GroupCallParamsException {
            String owner;
            try {
                XmlPullParser parser = PacketParserUtils.getParserFor(stanza);

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    throw new IllegalStateException("Unexpected parser state " + parser.getEventType() + ", START_TAG is expected");
                }
                if (!"message".equals(parser.getName())) {
                    throw new XmlPullParserException("Unexpected tag " + parser.getName() + ", <message> is expected");
                }

                owner = parser.getAttributeValue(null, "to");
                if (StringUtils.isEmpty(owner)) {
                    throw new XmlPullParserException("<message to=\"...\"> is expected");
                }
                String muc = XmppStringUtils.parseDomain(owner);
                if (!"conference.youchat".equals(muc)) {
                    throw new XmlPullParserException("Muc domain is expected in GC id: " + owner);
                }

                String sender = parser.getAttributeValue(null, "from");
                if (StringUtils.isEmpty(sender)) {
                    throw new XmlPullParserException("<message from=\"...\"> is expected");
                }
                String senderId = XmppStringUtils.parseBareJid(sender);

                owner = owner + '/'  + senderId;
            } catch (XmlPullParserException | IOException e) {
                throw new GroupCallParamsException(e.getMessage(), e);
            }
            return owner;
        }

        /**
         * Runs in a fixed order: type, participants, type-specific fields, sid, stanzaXml, and
         * gcSenderId last, so the stanza is parsed only once every other check has passed.
         */
        private void validate() throws GroupCallParamsException, JSONException {
            if ("propose".equals(type)) {
                isPropose = true;
            } else  if ("accept".equals(type)) {
                isAccept = true;
            } else if ("end".equals(type)) {
                isEnd = true;
            } else if ("invite".equals(type)) {
                isInvite = true;
            } else {
                throw new GroupCallParamsException("Unexpected type value: " + type);
            }

            // Missing participants are fatal for propose and invite. For accept and end they are
            // logged and replaced with an empty list.
            if (participantsJson == null) {
                if (isPropose || isInvite) {
                    throw new GroupCallParamsException("participants field missed");
                }
                Log.w(LOG_TAG, "participants field missed in " + data);
                participants = Collections.emptyList();
            } else {
                participants = new ArrayList<>();
                JSONArray array = new JSONArray(participantsJson);
                // Empty entries, entries whose domain is not "youchat" and unreadable entries are
                // logged and skipped. Example: ["a@youchat", "", "b@other"] leaves ["a@youchat"].
                for (int i = 0; i < array.length(); ++i) {
                    try {
                        String item = array.getString(i);
                        if (StringUtils.isEmpty(item)) {
                            Log.w(LOG_TAG, "Empty participant #" + i + " in " + participantsJson);
                            continue;
                        } else {
                            String host = XmppStringUtils.parseDomain(item);
                            if (!"youchat".equals(host)) {
                                Log.w(LOG_TAG, "Unexpected format of participant #" + i + " in " + participantsJson);
                                continue;
                            }
                        }
                        participants.add(item);
                    } catch (JSONException e) {
                        Log.w(LOG_TAG, "Error extracting participant #" + i + " from " + participantsJson, e);
                    }
                }
                // If filtering leaves nobody, propose and invite fail. Fewer than three
                // participants only logs a warning.
                if (participants.size() == 0) {
                    if (isPropose || isInvite) {
                        throw new GroupCallParamsException("participants field is empty");
                    }
                    Log.w(LOG_TAG, "participants field is empty in " + data);
                } else if (participants.size() < 3) {
                    Log.w(LOG_TAG, "participants field has too little items: " + data);
                }
            }

            // An unknown callType is only logged, but a missing join key rejects a propose or
            // invite.
            if (isPropose || isInvite) {
                if (GroupCallType.parse(callType, null) == null) {
                    Log.w(LOG_TAG, "callType field has invalid value or missed in " + data);
                }
                if (StringUtils.isEmpty(joinKey)) {
                    throw new GroupCallParamsException("jk field is empty or missed in " + data);
                }
            } else if (isEnd) {
                // An unknown end reason is only logged and does not reject the push.
                if (GroupCallDeclineExtension.GroupCallEndReason.parse(reason, null) == null) {
                    Log.w(LOG_TAG, "reason field has invalid value or missed in " + data);
                }
            }
            if (StringUtils.isEmpty(sid)) {
                throw new GroupCallParamsException("sid field is empty or missed in " + data);
            }
            if (StringUtils.isEmpty(stanzaXml)) {
                throw new GroupCallParamsException("stanzaXml field is empty or missed in " + data);
            }
            gcSenderId = buildGroupCallId(stanzaXml);
        }

        /**
         * Wraps sid and the filtered participant list.
         */
        AcceptExtension buildProposeStanza() {
            return new AcceptExtension(sid, participants);
        }

        /**
         * The reason string is parsed again here with the one-argument parse.
         */
        GroupCallDeclineExtension buildDeclineExtension() {
            GroupCallDeclineExtension.GroupCallEndReason r = GroupCallDeclineExtension.GroupCallEndReason.parse(reason);
            return new GroupCallDeclineExtension(sid, participants, r);
        }

        InviteExtension buildInviteExtension() {
            GroupCallType gct = GroupCallType.parse(callType);
            // Each participant maps to true, so duplicate entries collapse into one key.
            HashMap<String, Boolean> participantsMap = new HashMap<>();
            for (String participant: participants) {
                participantsMap.put(participant, true);
            }
            return new InviteExtension(sid, joinKey, participantsMap, gct);
        }

        /**
         * Carries sid, join key, participants and the parsed call type; handleGroupCallPush sends
         * it to onPeerMessage for proposals.
         */
        GroupCallProposeExtension buildAcceptExtension() {
            GroupCallType gct = GroupCallType.parse(callType);
            return new GroupCallProposeExtension(sid, joinKey, participants, gct);
        }

        public Date getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "PNGroupCallParams[" + type
                    + ", sid=" + sid
                    + ", gcSenderId=" + gcSenderId
                    + ", prtcpnts=" + participants
                    + ']';
        }
    }
}
