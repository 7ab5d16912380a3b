package com.cylevel.youchat.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.chat.service.AlarmManagerReceiver;
import com.cylevel.youchat.chat.service.ChatService;
import com.cylevel.youchat.chat.service.DeviceBootedReceiver;
import com.cylevel.youchat.util.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The keep-alive screen shows the advice for the brand the device's system properties name; the
 * keeper (the alarm armed at boot, starting the chat service) brings the member online.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveChatActivityTest {

    @After
    public void resetProperties() {
        ShadowSystemProperties.reset();
    }

    @Test
    public void listsTheAdviceForTheDevicesBrand() {
        // a phone of no listed brand has only the battery setting: its advice shows
        KeepAliveChatActivity plain = Robolectric.buildActivity(KeepAliveChatActivity.class).setup().get();
        assertEquals(View.VISIBLE, plain.findViewById(R.id.keep_alive_setting_power_manager).getVisibility());

        ShadowSystemProperties.override("ro.build.version.sem", "100000");

        KeepAliveChatActivity activity = Robolectric.buildActivity(KeepAliveChatActivity.class).setup().get();

        TextView title = activity.findViewById(R.id.keep_alive_setting_title);
        assertTrue(title.getText().toString().contains(activity.getString(R.string.keep_alive_setting_title_samsung)));
        TextView autoStart = activity.findViewById(R.id.keep_alive_setting_auto_start_rom);
        assertEquals(View.VISIBLE, autoStart.getVisibility());
        assertEquals(activity.getString(R.string.keep_alive_setting_auto_start_samsung), autoStart.getText().toString());
    }

    @Test
    public void afterARebootTheKeeperBringsTheMemberOnline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // logged in on a phone without Play services (as the app stores it when the push token
        // can't be had), storage allowed; the app isn't opened after the reboot
        TestAccounts.Member self = TestSession.loggedIn();
        AppPreferences.getInstance().setGooglePlayServicesAvailable(false);
        AppPreferences.getInstance().setStoragePermissionGranted(true);
        // Robolectric hands a broadcast only to registered receivers: the manifest's are registered
        app.registerReceiver(new DeviceBootedReceiver(), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        app.registerReceiver(new AlarmManagerReceiver(), new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        // the keeper's alarm goes off, and Android starts the service it asks for
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && new ComponentName(app, AlarmManagerReceiver.class)
                    .equals(shadowOf(alarm.operation).getSavedIntent().getComponent())) alarms.fireAlarm(alarm);
        }
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ChatService.class, service).create().startCommand(0, 1);

        TestSession.waitFor("the member online on ejabberd", () -> !"[]".equals(TestSession.resourcesOnServer(self.memberId)));
    }
}
