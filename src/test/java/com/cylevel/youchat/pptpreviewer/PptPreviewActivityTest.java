/*
 * Builds a two-slide deck in a temporary folder and opens the preview activity on it. The viewer's
 * page label, navigation buttons and page view are found by walking the view tree. The test waits
 * until the label reads "1 / 2" and checks which buttons are enabled. It renders the page to a
 * bitmap and counts dark pixels inside the text box area and in an empty band below it. After a
 * click on next it expects "2 / 2", the reverse button states and a different count of text
 * pixels.
 */
package com.cylevel.youchat.pptpreviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.lanrobex.office.powerpoint.OfficeTestFiles;
import com.lanrobex.office.powerpoint.render.PageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The preview screen opens a .ppt made by the test from the "path_key" extra: its viewer reads the
 * slides through the office library, draws the first one and turns to the next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PptPreviewActivityTest {
    /**
     * Each test gets a fresh folder that is deleted afterwards, so the deck.ppt made by one run
     * never meets another's.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Walks the tree depth first, adding a parent before its children, so the list is in tree
     * order. The callers' get(0) and get(1) lookups rely on that order. Matches go into the list
     * passed in, which is also returned.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Polls for up to 20 seconds. Each round sleeps 20 ms and then drains the main looper so that
     * work posted to it can update the label. The final assert reports the expected and actual
     * text if time runs out.
     */
    private static void waitFor(TextView label, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!text.equals(label.getText().toString()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, label.getText().toString());
    }

    /**
     * Forces an exact 960x720 measure and layout, so the drawing does not depend on the activity
     * window's size. A new ARGB_8888 bitmap starts fully transparent.
     */
    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 960, 720);
        Bitmap bitmap = Bitmap.createBitmap(960, 720, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels darker than mid grey within the rectangle: the text drawn there. */
    private static int darkPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int dark = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int pixel = bitmap.getPixel(x, y);
                // The alpha check skips transparent pixels, which would otherwise count as black
                // because their RGB sum is 0. A sum below 384 means the channel average is under
                // 128: black (0) counts, white (765) does not, and grey 0x808080 (384) just
                // misses.
                if ((pixel >>> 24) > 0 && ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff) < 384) {
                    dark++;
                }
            }
        }
        return dark;
    }

    @Test
    public void showsTheSlidesOfAPptAndTurnsThem() throws Exception {
        File file = OfficeTestFiles.ppt(folder.newFile("deck.ppt"), "Hello ppt", "Other slide");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PptPreviewActivity.class)
                .putExtra("path_key", file.getPath());
        // setup() drives the activity through create, start, resume and visible before the views
        // are looked up.
        PptPreviewActivity activity = Robolectric.buildActivity(PptPreviewActivity.class, intent).setup().get();

        View viewer = activity.findViewById(R.id.pptviewer);
        // The first TextView in tree order is taken to be the page label.
        TextView label = find(viewer, TextView.class, new ArrayList<TextView>()).get(0);
        waitFor(label, "1 / 2");
        List<ImageButton> buttons = find(viewer, ImageButton.class, new ArrayList<ImageButton>());
        // Tree order gives previous first and next second. On the first of two slides only next
        // can move.
        ImageButton previous = buttons.get(0);
        ImageButton next = buttons.get(1);
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());

        // The slide's text box spans 0.5 to 9.5 inches across, 0.5 to 2 inches down.
        PageView page = find(viewer, PageView.class, new ArrayList<PageView>()).get(0);
        assertNotNull(page);
        Bitmap first = draw(page);
        // The rectangle 48..912 by 48..192 is the text box's inch span at 96 pixels per inch, 864
        // by 144 pixels.
        int firstText = darkPixels(first, 48, 48, 912, 192);
        assertTrue(firstText > 0);
        // The band from 300 to 600 down, below the text box, must have no dark pixels. This shows
        // the dark pixels counted above come from drawn text, not from a dark page.
        assertEquals(0, darkPixels(first, 48, 300, 912, 600));

        // The click updates the label at once, so it is read directly without waiting.
        next.performClick();
        assertEquals("2 / 2", label.getText().toString());
        assertTrue(previous.isEnabled());
        assertFalse(next.isEnabled());
        int secondText = darkPixels(draw(page), 48, 48, 912, 192);
        assertTrue(secondText > 0);
        // A different count shows that another slide's text was drawn in the same box.
        assertTrue(secondText != firstText);
    }
}
