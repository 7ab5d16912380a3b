package com.cylevel.youchat.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cylevel.youchat.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The keep-alive screen shows the advice for the brand the device's system properties name.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveChatActivityTest {

    @After
    public void resetProperties() {
        ShadowSystemProperties.reset();
    }

    @Test
    public void listsTheAdviceForTheDevicesBrand() {
        ShadowSystemProperties.override("ro.build.version.sem", "100000");

        KeepAliveChatActivity activity = Robolectric.buildActivity(KeepAliveChatActivity.class).setup().get();

        TextView title = activity.findViewById(R.id.keep_alive_setting_title);
        assertTrue(title.getText().toString().contains(activity.getString(R.string.keep_alive_setting_title_samsung)));
        TextView autoStart = activity.findViewById(R.id.keep_alive_setting_auto_start_rom);
        assertEquals(View.VISIBLE, autoStart.getVisibility());
        assertEquals(activity.getString(R.string.keep_alive_setting_auto_start_samsung), autoStart.getText().toString());
    }
}
