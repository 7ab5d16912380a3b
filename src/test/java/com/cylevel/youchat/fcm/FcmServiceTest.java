/*
 * Hands one friend-request push to FcmService under Robolectric and checks the single notification
 * that results. The title must be the sender's nickname, and the text must be the app's
 * one-new-friend string rather than the push's own text. Device registration and notifications are
 * switched on first in the shared AppPreferences instance.
 */
package com.cylevel.youchat.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.cylevel.youchat.R;
import com.cylevel.youchat.util.AppPreferences;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push handed to the app's messaging service: a friend request from someone not yet in the
 * roster shows its notification, with the requester's name.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    @Test
    public void aFriendRequestPushShowsItsNotification() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences preferences = AppPreferences.getInstance();
        preferences.setDeviceRegistered(true);
        preferences.setNotificationsEnabled(true);

        Bundle push = new Bundle();
        push.putString("from", "sender-id");
        // The payload is a JSON string under the messageData key; its text field differs from the
        // expected notification text, so a pass shows that the text comes from the resource.
        push.putString("messageData", "{\"type\":\"friend_request\",\"from\":\"m-4711\","
                + "\"nickname\":\"Ann\",\"text\":\"Ann wants to chat\"}");
        // onMessageReceived is called directly and no looper is idled afterwards, so the
        // notification must be posted during this call for the assertions to hold.
        Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(push));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification: any second one, such as a summary, would fail the test.
        assertEquals(1, shown.size());
        assertEquals("Ann", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(context.getString(R.string.new_friends_one_friend_notification),
                shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
