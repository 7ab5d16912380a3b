/*
 * Drives the phone layout's Me page under Robolectric with a logged-in session and clicks each of
 * its nine rows in turn. Two parallel arrays pair each row's view id with the activity class that
 * row must start. For each pair the test checks that the row is shown, reads the intent its click
 * started, and builds that activity from the same intent to check that it comes up without
 * finishing. A step-counter sensor is registered first so that the step club's row is present at
 * all.
 */
package com.cylevel.youchat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.chat.stickers.MyStickersActivity;
import com.cylevel.youchat.favorites.view.FavoritesActivity;
import com.cylevel.youchat.keepalive.KeepAliveChatActivity;
import com.cylevel.youchat.privacy.PrivacyListsActivity;
import com.cylevel.youchat.serviceslinks.ServicesLinksActivity;
import com.cylevel.youchat.setup.ProfileEditActivity;
import com.cylevel.youchat.shoppro.ShopProActivity;
import com.cylevel.youchat.stepclub.StepsClubActivity;
import com.cylevel.youchat.support.view.TicketsList.TicketListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * The Me page of the phone layout: each row opens its own screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MePageTest {

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        // The session must be logged in before MainChatActivity is built, because every screen
        // opened below runs as the signed-in member.
        TestSession.loggedIn();
        // a phone with a step counter, which shows the step club's row
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // This must happen before the activity is built; otherwise the step_counter_container row
        // is not shown and the isShown check for index 4 fails.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        // rows and screens are matched by index, so both arrays must keep the same length and
        // order; for example rows[4], the step counter container, must start screens[4],
        // StepsClubActivity.
        int[] rows = {R.id.profile_edit, R.id.favorites, R.id.my_stickers, R.id.my_tickets, R.id.step_counter_container,
                R.id.acesse_services, R.id.shoppro, R.id.blocked_list_ll, R.id.keep_alive};
        Class<?>[] screens = {ProfileEditActivity.class, FavoritesActivity.class, MyStickersActivity.class,
                TicketListActivity.class, StepsClubActivity.class, ServicesLinksActivity.class, ShopProActivity.class,
                PrivacyListsActivity.class, KeepAliveChatActivity.class};

        // Page index 3 selects the Me page.
        Intent page = MainChatActivity.createIntentForPage(RuntimeEnvironment.getApplication(), 3);
        MainChatActivity main = Robolectric.buildActivity(MainChatActivity.class, page).setup().get();
        for (int i = 0; i < rows.length; i++) {
            View row = main.findViewById(rows[i]);
            assertTrue(row.isShown());
            row.performClick();
            // getNextStartedActivity takes the recorded intent off the shadow's queue, so each
            // pass of the loop sees only the intent started by its own click.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The target is built from the captured intent, so it receives whatever extras the row
            // put in; asSubclass narrows Class<?> to the Activity type that buildActivity needs.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
            assertFalse(screen.isFinishing());
            screen.finish();
        }
    }
}
