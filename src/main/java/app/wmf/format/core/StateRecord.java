/*
 * Holds a clip rectangle and a matrix, both null until set. The setters store the given objects
 * themselves, so later changes to them show through the getters.
 */
package app.wmf.format.core;

import android.graphics.Matrix;
import android.graphics.Rect;

public final class StateRecord extends RecordBase
{
    private Rect clipBounds;
    private Matrix matrix;

    public StateRecord()
    {
        super(null, null);
    }

    public final Rect getClipBounds()
    {
        return this.clipBounds;
    }

    public final Matrix getMatrix()
    {
        return this.matrix;
    }

    public final void setClipBounds(Rect bounds)
    {
        this.clipBounds = bounds;
    }

    public final void setMatrix(Matrix matrix)
    {
        this.matrix = matrix;
    }
}
