package app.wmf.format.core;

import android.graphics.Rect;

/**
 * The header of a metafile: its bounds in logical units, the units in an inch, and the number of
 * object slots its records use.
 */
public final class ImageHeader
{
    private final Rect bounds;
    private final int unitsPerInch;
    private final int objectCount;

    public ImageHeader(Rect bounds, int unitsPerInch, int objectCount)
    {
        this.bounds = bounds;
        this.unitsPerInch = unitsPerInch;
        this.objectCount = objectCount;
    }

    public final Rect getBounds()
    {
        return this.bounds;
    }

    public final int getUnitsPerInch()
    {
        return this.unitsPerInch;
    }

    public final int getObjectCount()
    {
        return this.objectCount;
    }
}
