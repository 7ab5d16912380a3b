package com.cylevel.youchat.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files at a reduced size and blurs bitmaps.
 */
public class BitmapUtils {

    /**
     * Decodes the file sampled down to about width x height and scales it to fit inside that box,
     * keeping its aspect ratio. With crop, it fills the box instead and the overflow is cut off
     * evenly on both sides. Returns null when the file can't be decoded.
     */
    public static Bitmap decodeFitted(String path, int width, int height, boolean crop) {
        Bitmap bitmap = decodeSampledFile(path, width, height, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return null;
        }
        float scaleX = (float) width / bitmap.getWidth();
        float scaleY = (float) height / bitmap.getHeight();
        float scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        if (crop && (scaledWidth > width || scaledHeight > height)) {
            int w = Math.min(width, scaledWidth);
            int h = Math.min(height, scaledHeight);
            scaled = Bitmap.createBitmap(scaled, (scaledWidth - w) / 2, (scaledHeight - h) / 2, w, h);
        }
        return scaled;
    }

    /**
     * Decodes the file with the largest power-of-two sample size that keeps it at least width x
     * height. Returns null when the file can't be decoded.
     */
    public static Bitmap decodeSampledFile(String path, int width, int height, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A blurred copy: the bitmap is scaled by scale, then each pixel becomes the mean of the
     * (2 radius + 1) pixels around it, first along the rows, then along the columns. Returns null
     * for a null bitmap.
     */
    public static Bitmap fastBlur(Bitmap source, float scale, int radius) {
        if (source == null) {
            return null;
        }
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] blurred = new int[pixels.length];
        blur(pixels, blurred, width, height, radius, 1, width);
        blur(blurred, pixels, height, width, radius, width, 1);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * One box-blur pass over lines of length count: step is the distance between neighbours on a
     * line, lineStep the distance between lines. Edges repeat the border pixel.
     */
    private static void blur(int[] in, int[] out, int count, int lines, int radius, int step, int lineStep) {
        int size = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, count) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < count; i++) {
                out[base + i * step] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);
                int add = in[base + clamp(i + radius + 1, count) * step];
                int remove = in[base + clamp(i - radius, count) * step];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                b += (add & 0xff) - (remove & 0xff);
            }
        }
    }

    private static int clamp(int i, int count) {
        return i < 0 ? 0 : (i >= count ? count - 1 : i);
    }
}
