/*
 * Holds a logical brush from a CREATEBRUSHINDIRECT record; the decoder reads its style and color
 * when the brush is selected.
 */
package app.wmf.format.graphics.objects.brush;

/**
 * A logical brush: its style (0 solid, 1 null, 2 hatched...), ARGB color and hatch.
 */
public final class Brush
{
    public static final int STYLE_SOLID = 0;
    /**
     * Selecting a brush with this style turns off filling in the decoder.
     */
    public static final int STYLE_NULL = 1;

    private final int style;
    private final int color;
    private final int hatch;

    public Brush(int style, int color, int hatch)
    {
        this.style = style;
        this.color = color;
        this.hatch = hatch;
    }

    public final int getStyle()
    {
        return this.style;
    }

    public final int getColor()
    {
        return this.color;
    }

    public final int getHatch()
    {
        return this.hatch;
    }
}
