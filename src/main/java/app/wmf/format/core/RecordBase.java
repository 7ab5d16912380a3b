package app.wmf.format.core;

import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * A command that carries the bounds and transform it was recorded with (either may be null). Its
 * execute does nothing.
 */
public abstract class RecordBase implements RecordCommand
{
    private final Rect bounds;
    private final Matrix transform;

    protected RecordBase(Rect bounds, Matrix transform)
    {
        this.bounds = bounds;
        this.transform = transform;
    }

    public final Rect getBounds()
    {
        return this.bounds;
    }

    public final Matrix getTransform()
    {
        return this.transform;
    }

    public void execute(DeviceContext context)
    {
    }
}
