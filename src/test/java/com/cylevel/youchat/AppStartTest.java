package com.cylevel.youchat;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.setup.welcome.WelcomeActivity;
import com.cylevel.youchat.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the application from the manifest, then the launcher, which sends a new install to
 * the welcome screen, whose screen hit reaches the analytics log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void newInstallStartsOnTheWelcomeScreen() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof App);
        // nothing stored, as after installing (the preferences object outlives a test)
        AppPreferences.getInstance().clearPreferences();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainChatActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainChatActivity> launcher =
                Robolectric.buildActivity(MainChatActivity.class, launch).create();
        assertTrue(launcher.get().isFinishing());

        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        Button start = welcome.findViewById(R.id.button);
        assertTrue(start.isShown());
        assertEquals(welcome.getString(R.string.welcome_action_start), start.getText().toString());

        // the screen shown leaves its screen hit in the analytics log (auto activity tracking)
        boolean screenHit = false;
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("GAv4")) {
            screenHit |= hit.msg.contains("&t=screenview") && hit.msg.contains("&cd=" + WelcomeActivity.class.getName());
        }
        assertTrue(screenHit);
    }
}
