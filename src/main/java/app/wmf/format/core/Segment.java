/*
 * Pairs a segment index with its byte length; the package-visible size field is read directly by
 * PositionTrackingReader.checkSegmentEnd.
 */
package app.wmf.format.core;

public final class Segment
{
    int index;
    long size;

    public Segment(int index, long size)
    {
        this.index = index;
        this.size = size;
    }

    public final long getSize()
    {
        return this.size;
    }

    public final int getIndex() {
        return this.index;
    }
}
