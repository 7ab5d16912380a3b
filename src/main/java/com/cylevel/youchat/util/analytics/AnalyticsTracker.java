/*
 * Sends app usage events to Google Analytics through a single lazily created instance. Most track
 * methods build a hit map with EventBuilder and hand it to a one-thread executor, so hits leave in
 * call order and off the caller's thread. Sent chat messages are not reported one by one.
 * trackMessageSent picks a type string and passes it to EventCounter, which stores the tally and
 * calls back onCountReached each time twenty of one type have been counted.
 */
package com.cylevel.youchat.util.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.ContactCardMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.StickerMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * this util class responsible for analytics tracking.
 */
public class AnalyticsTracker implements EventCounter.CountListener {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AnalyticsTracker instance;
    private Tracker gaTracker;
    private ExecutorService executor;
    private EventCounter eventCounter;


    private AnalyticsTracker(Context context) {
        // One worker thread keeps queued hits in the order sendEvent received them.
        executor = Executors.newFixedThreadPool(1);
        // With a null context only the executor exists, and gaTracker and eventCounter stay null.
        if(context == null)
            return;

        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
        ga.setDryRun(false);

        gaTracker = ga.newTracker("UA-XXXXXXXX-X");
        gaTracker.enableExceptionReporting(true);
        gaTracker.enableAutoActivityTracking(true);

        // The 20 here must match the count that onCountReached reports, since the counter passes
        // no number back.
        eventCounter = new EventCounter(20, this);
    }

    /**
     * Synchronized so two threads racing on first use cannot build two trackers; the context is
     * only read on that first call and is ignored afterwards.
     */
    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }

        return instance;
    }

    /**
     * Queues the send, so the caller returns before Tracker.send runs on the executor thread.
     */
    private void sendEvent(final Map<String, String> event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                gaTracker.send(event);
            }
        });
    }

    private void countEvent(final String category, final String type) {
        eventCounter.increment(category, type);
    }

    public void trackAddContactMobile() {
        sendEvent(EventBuilder.buildUserEvent(EventBuilder.USER_ADD_CONTACT_MOBILE));
    }

    /**
     * Counts one sent message under category MUC_MESSAGE_EVENTS; the type defaults to text and is
     * replaced for media, sticker and contact messages.
     */
    public void trackMessageSent(ChatMessage message) {
        String category = "MUC_MESSAGE_EVENTS";
        String messageType = "MUC_MESSAGE_SENT_TEXT";
        if (message instanceof MediaGroupMessage) {
            List<MediaItem> media = ((MediaGroupMessage) message).getContent();
            // A media message with no items is not counted at all.
            if (media.size() == 0) {
                return;
            }

            // Only the first item decides the type, and a type matching no case leaves the text
            // default in place.
            MediaItem mediaItem = media.get(0);
            // media types: 1 image, 2 and 5 audio, 3 video, 4 location
            switch (mediaItem.getType()) {
                case MediaItem.TYPE_IMAGE:
                    messageType = "MUC_MESSAGE_SENT_IMAGE";
                    break;
                case MediaItem.TYPE_VIDEO:
                    messageType = "MUC_MESSAGE_SENT_VIDEO";
                    break;
                case MediaItem.TYPE_LOCATION:
                    messageType = "MUC_MESSAGE_SENT_LOCATION";
                    break;
                case MediaItem.TYPE_AUDIO:
                case MediaItem.TYPE_VOICE:
                    messageType = "MUC_MESSAGE_SENT_AUDIO";
                    break;
            }
        } else if (message instanceof StickerMessage) {
            messageType = "MUC_MESSAGE_SENT_STICKER";
        } else if (message instanceof ContactCardMessage) {
            messageType = "MUC_MESSAGE_SENT_CONTACT";
        }
        countEvent(category, messageType);
    }

    /**
     * Called by EventCounter on its own worker thread and sent directly rather than through
     * sendEvent; 20 is the threshold given to EventCounter, so the event reports a full batch.
     */
    @Override
    public void onCountReached(String category, String messageType) {
        gaTracker.send(
                EventBuilder.buildMessageEvent(
                        category,
                        messageType,
                        20));
    }

    public void trackStepSensor(boolean supported){
        sendEvent(EventBuilder.buildUserEvent(supported ? EventBuilder.STEP_SENSOR_AVAILABLE : EventBuilder.STEP_SENSOR_UNAVAILABLE));
    }

    public void trackAddContactQr() {
        sendEvent(EventBuilder.buildUserEvent(EventBuilder.USER_ADD_CONTACT_QR));
    }

    public void trackAddContactSearch() {
        sendEvent(EventBuilder.buildUserEvent(EventBuilder.USER_ADD_CONTACT_SEARCH));
    }

    public void trackAppStart() {
        sendEvent(EventBuilder.buildUserEvent(EventBuilder.APP_STARTED));
    }

    public void trackCallAudio() {
        sendEvent(EventBuilder.buildUserEvent(EventBuilder.USER_CALL_START_AUDIO));
    }

    public void trackCallFailed() {
        sendEvent(EventBuilder.buildUserEvent(EventBuilder.USER_CALL_FAILED));
    }

    public void trackCallVideo() {
        sendEvent(EventBuilder.buildUserEvent(EventBuilder.USER_CALL_START_VIDEO));
    }

    public void trackDeleteContact() {
        sendEvent(EventBuilder.buildUserEvent(EventBuilder.USER_DELETE_CONTACT));
    }

    public void trackLogout() {
        sendEvent(EventBuilder.buildUserEvent(EventBuilder.USER_LOGOUT));
    }

    public void trackTranslateMessage() {
        sendEvent(EventBuilder.buildCommonEvent(EventBuilder.USER_TRANSLATE_MESSAGE));
    }

    public void trackTranslateMessageFailed() {
        sendEvent(EventBuilder.buildCommonEvent(EventBuilder.USER_TRANSLATE_MESSAGE_FAILED));
    }

    public void trackSendEmailInvite() {
        sendEvent(EventBuilder.buildUserEvent(EventBuilder.USER_SEND_EMAIL_INVITAION));
    }

    public void trackSendSmsInvite() {
        sendEvent(EventBuilder.buildUserEvent(EventBuilder.USER_SEND_SMS_INVITAION));
    }

    public void trackJoinStepGame() {
        sendEvent(EventBuilder.buildUserEvent(EventBuilder.USER_PRESS_JOIN_STEP_GAME));
    }

    public void trackProfileEdit() {
        sendEvent(EventBuilder.buildUserEvent(EventBuilder.USER_PROFILE_EDIT));
    }
}
