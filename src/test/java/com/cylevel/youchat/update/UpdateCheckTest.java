package com.cylevel.youchat.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The update check that runs when the chats resume: the server's newer version is offered in the
 * update dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test
    public void resumeOffersTheServersNewerVersion() throws Exception {
        TestSession.owner();
        AppPreferences.getInstance().setPendingUserInfo(false);
        Application app = RuntimeEnvironment.getApplication();
        // the installed build is one behind the one the stand-in offers
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode -= 1;

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainChatActivity chats = Robolectric.buildActivity(MainChatActivity.class, launch).setup().get();
        assertFalse(chats.isFinishing());

        String title = app.getString(R.string.main_chat_activity_update_app_dialog_title);
        TestSession.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.main_chat_activity_update_later_button_title),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
