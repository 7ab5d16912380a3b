/*
 * Checks the crop and filter editing views on bitmaps filled with one colour, in native graphics
 * mode so that pixel reads reflect real drawing. Each test builds a view over a fresh bitmap and
 * calls init before any edit. It then drives the view only through its public edit, undo and
 * filter methods, and inspects the bitmap the view exposes afterwards.
 */
package com.cylevel.youchat.view.imageseditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the photo editor rests on before a photo is sent: a crop or a quarter turn makes a
 * new image and undo steps back, and a colour filter changes the pixels of the image it returns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditRulesTest {

    /**
     * The application context is enough to construct these views without an activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an ARGB_8888 bitmap with every pixel set to one colour, so a single pixel read shows
     * what a filter did to the whole image.
     */
    private static Bitmap photo(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void cropRotateAndUndo() {
        Bitmap original = photo(40, 20, Color.RED);
        CropEditView crop = new CropEditView(context, original, 0);
        crop.init();
        // Collects each boolean the view passes to its menu listener, in order; only the first and
        // the last are checked.
        final List<Boolean> listEmpty = new ArrayList<>();
        crop.setMenuItemsListener(listEmpty::add);

        // Cropping the 40x20 image to its left 20x20 square leaves a 20x20 bitmap.
        crop.applyCrop(new Rect(0, 0, 20, 20));
        assertEquals(20, crop.getBitmap().getWidth());
        assertEquals(20, crop.getBitmap().getHeight());

        // A 10x5 crop followed by a quarter turn swaps the sides, so the bitmap ends up 5 wide and
        // 10 tall.
        crop.applyCrop(new Rect(0, 0, 10, 5));
        crop.rotate();
        assertEquals(5, crop.getBitmap().getWidth());
        assertEquals(10, crop.getBitmap().getHeight());

        // Three undos step back over the rotation, the second crop and the first crop in reverse
        // order. assertSame requires the very same original instance, not just equal pixels.
        crop.undo();
        crop.undo();
        crop.undo();
        assertSame(original, crop.getBitmap());
        // false after each edit and the first two undos, true once nothing is left to undo
        assertEquals(Boolean.TRUE, listEmpty.get(listEmpty.size() - 1));
        assertEquals(Boolean.FALSE, listEmpty.get(0));
    }

    @Test
    public void cropToTheWholeImageOrToNothingKeepsTheImage() {
        Bitmap original = photo(30, 30, Color.BLUE);
        CropEditView crop = new CropEditView(context, original, 0);
        crop.init();

        // A frame equal to the whole 30x30 image, then a frame of zero width; the test expects
        // neither to leave a new image behind.
        crop.applyCrop(new Rect(0, 0, 30, 30));
        crop.applyCrop(new Rect(5, 5, 5, 20));
        // without a frame moved, the frame covers the whole image
        crop.applyCrop(null);

        assertSame(original, crop.getBitmap());
    }

    @Test
    public void grayscaleFilterTurnsColourToGray() {
        // A strongly red colour, so a gray conversion has to move all three channels towards each
        // other.
        FilterEditView filter = new FilterEditView(context, photo(4, 4, Color.rgb(200, 40, 40)), 0);
        filter.init();

        filter.setActiveFilter(FilterEditView.FILTER_GRAYSCALE);
        int pixel = filter.getBitmap().getPixel(1, 1);

        // The delta of 2 allows each channel to differ from the next by up to 2 after rounding.
        assertEquals(Color.red(pixel), Color.green(pixel), 2);
        assertEquals(Color.green(pixel), Color.blue(pixel), 2);
    }

    @Test
    public void originalKeepsThePixelsAndBrightnessLevelRaisesThem() {
        // Mid gray at 100 leaves room for brightening, so the maximum level must push red past
        // 200.
        int color = Color.rgb(100, 100, 100);
        FilterEditView filter = new FilterEditView(context, photo(4, 4, color), 0);
        filter.init();
        // With no filter chosen the pixels are unchanged, and FILTER_NONE reports 0 as its maximum
        // level.
        assertEquals(color, filter.getBitmap().getPixel(0, 0));
        assertEquals(0, filter.getFilterMaxLevel(FilterEditView.FILTER_NONE));

        filter.setActiveFilter(FilterEditView.FILTER_BRIGHTNESS);
        // Brightness starts at level 50. setFilterLevel takes no filter argument, so it acts on
        // the filter made active just above.
        assertEquals(50, filter.getFilterLevel(FilterEditView.FILTER_BRIGHTNESS));
        filter.setFilterLevel(filter.getFilterMaxLevel(FilterEditView.FILTER_BRIGHTNESS));

        assertTrue(Color.red(filter.getBitmap().getPixel(0, 0)) > 200);
    }
}
