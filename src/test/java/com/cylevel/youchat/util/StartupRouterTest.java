package com.cylevel.youchat.util;

import android.content.Intent;

import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.setup.LoginActivity;
import com.cylevel.youchat.setup.ProfileSetupActivity;
import com.cylevel.youchat.setup.welcome.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's routing by the stored state: a code still to confirm, no registration, no
 * profile yet, and a set-up account.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupRouterTest {

    @Test
    public void theLauncherRoutesByTheStoredState() {
        // a login waiting for its code: the login screen, which opens the confirmation
        Intent next = launchWith(true, false, false);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTRA_OPEN_CONFIRMATION", false));
        // the pending code comes first, even before a registration
        assertEquals(LoginActivity.class.getName(), launchWith(true, true, false).getComponent().getClassName());

        assertEquals(WelcomeActivity.class.getName(), launchWith(false, false, false).getComponent().getClassName());
        assertEquals(ProfileSetupActivity.class.getName(), launchWith(false, true, true).getComponent().getClassName());

        // registered with a profile: the chats stay open and nothing else starts
        assertNull(launchWith(false, true, false));
    }

    @After
    public void forgetTheState() {
        AppPreferences.getInstance().clearPreferences();
    }

    /**
     * Starts the launcher over the given state; returns the screen it routed to, or null when it
     * stayed.
     */
    private static Intent launchWith(boolean pendingConfirmation, boolean registered, boolean pendingProfile) {
        AppPreferences preferences = AppPreferences.getInstance();
        preferences.setDevicePendingConfirmation(pendingConfirmation);
        preferences.setDeviceRegistered(registered);
        preferences.setPendingUserInfo(pendingProfile);
        MainChatActivity launcher = Robolectric.buildActivity(MainChatActivity.class).create().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(next != null, launcher.isFinishing());
        return next;
    }
}
