package com.cylevel.youchat.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DownloadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The update check that runs when the chats resume: the server's newer version is offered in the
 * update dialog, and its download, once complete, goes to the package installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test
    public void resumeOffersTheServersNewerVersionAndInstallsItsDownload() throws Exception {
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

        // "Download" hands the package to the download manager, and the screen waits for its
        // completion (the dialogs run on the app's background looper: the test leaves the main
        // looper alone meanwhile, as Robolectric's display lookup isn't safe across threads)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        for (int i = 0; i < 200 && shadowOf(app).getReceiversForIntent(complete).isEmpty(); i++) Thread.sleep(50);

        // the host's download manager downloads nothing: the test plays its part, fetching the
        // file to the asked place and reporting completion to the screen's receiver, with the
        // screen as its context as Android does (Robolectric would hand it the base context)
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = DownloadUtils.getSavedDownloadId(app, -1L);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        Path apk = Paths.get(request.getDestination().getPath());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, apk);
        }
        request.setTotalSize(Files.size(apk));
        request.setBytesSoFar(Files.size(apk));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // the phone allows this app to install packages
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(complete)) receiver.onReceive(chats, complete);

        Intent install = shadowOf(chats).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(downloads.getUriForDownloadedFile(id), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
