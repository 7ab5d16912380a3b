/*
 * Reproduces a row of the files list whose holder is recycled during a download. One
 * FileViewHolder and one FileMessageBinder are first bound to file A, and A's download is started.
 * The same holder is then rebound to B, a half-downloaded file, and B's download is cancelled. The
 * test then waits for the low-priority handler's queue to reach a marker, and checks that A still
 * finished downloading in full while the holder shows the state left by B's cancel.
 */
package com.cylevel.youchat.chat.files.presentation;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.data.chat.FileAttachment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * A row of the chat's files screen whose view holder is recycled while its download runs.
 */
@RunWith(RobolectricTestRunner.class)
public class FileMessageBinderTest {

    @Test
    public void downloadGoesOnWhenItsRowIsReboundAndTheNewFileIsCancelled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A: a file on the media server, not downloaded yet
        byte[] content = new byte[256 * 1024];
        // A zero-filled file of 256 × 1024 = 262144 bytes is uploaded under a fresh account, and
        // the response's data object supplies the URL and token that A needs to download it.
        JSONObject stored = TestAccounts.upload(TestAccounts.create(), "file", "manual.bin", "application/octet-stream", content)
                .getJSONObject("data");
        // A's local path points into the files directory, where nothing is written before the
        // download, so its final length comes from the download alone.
        final FileAttachment a = FileAttachment.fromFile(new File(app.getFilesDir(), "manual.bin").getPath());
        a.setCaption(stored.getString("url"));
        a.setHash(stored.getString("token"));
        // B: a download cut off earlier, its part still on disk
        File part = new File(app.getFilesDir(), "notes.txt");
        java.nio.file.Files.write(part.toPath(), "half".getBytes("UTF-8"));
        FileAttachment b = FileAttachment.fromFile(part.getPath());
        // B has four bytes on disk and is marked DOWNLOADING, which is what gives its row a cancel
        // button to click.
        b.setState(FileState.DOWNLOADING);

        // The row is inflated under the app theme, with a throwaway FrameLayout as parent and
        // attachToRoot false, so the holder stands alone without a RecyclerView.
        FilesFragment.FilesAdapter.FileViewHolder holder = new FilesFragment.FilesAdapter(null, "", false)
                .new FileViewHolder(LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme_NoActionBar))
                        .inflate(R.layout.item_filelist, new FrameLayout(app), false));
        FileMessageBinder binder = new FileMessageBinder(holder, attachment -> { }, null, null);
        binder.bind(a, false);
        holder.downloadButton.performClick();
        // scrolled: the holder now shows B, whose download the user cancels
        binder.bind(b, false);
        holder.cancelDownloadButton.performClick();

        final CountDownLatch downloadsDone = new CountDownLatch(1);
        // Handler messages posted without delay run in order, so this countdown runs only after
        // A's download task, which was queued earlier on the same handler.
        App.getLowPriorityHandler().post(downloadsDone::countDown);
        TestSession.waitFor("A's download to end", () -> downloadsDone.getCount() == 0);
        // Idling the main looper delivers any UI updates the finished download posted before the
        // views are checked.
        ShadowLooper.idleMainLooper();

        // A must be DOWNLOADED with all 262144 bytes on disk even though its holder was rebound;
        // the view checks that follow expect the state left by B's cancel.
        assertEquals(FileState.DOWNLOADED, a.getState());
        assertEquals(content.length, new File(a.getPath()).length());
        assertEquals(View.VISIBLE, holder.downloadButton.getVisibility());
        assertEquals(View.GONE, holder.optionsMenuImageView.getVisibility());
        assertEquals(0f, holder.downloadProgressBar.getCurrentValue(), 0f);
    }
}
