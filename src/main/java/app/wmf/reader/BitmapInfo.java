/*
 * Describes a bitmap: its scale, pixel config and whether it has alpha.
 */
package app.wmf.reader;

import android.graphics.Bitmap;

public abstract interface BitmapInfo {

    public abstract float getScale();

    public abstract Bitmap.Config getConfig();

    public abstract boolean hasAlpha();

}
