/*
 * Receives Firebase Cloud Messaging callbacks. Incoming messages go straight to the push
 * notification handler. A new token first clears the stored registered flag, then goes to
 * PushTokenManager for upload.
 */
package com.cylevel.youchat.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cylevel.youchat.notifications.PushNotificationHandler;
import com.cylevel.youchat.util.AppPreferences;

public class FcmService extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(final RemoteMessage message)
	{
		PushNotificationHandler.onMessageReceived(message);
	}

	@Override
	public void onNewToken(String token)
	{
		AppPreferences appPrefs = AppPreferences.getInstance();
		if (appPrefs.isPushTokenRegistered())
		{
			appPrefs.setPushTokenRegistered(false);
			appPrefs.saveAll();
		}
		PushTokenManager.sendTokenToServer(token);
	}
}
