/*
 * Stand-in for at.grabner.circleprogress.CircleProgressView (the circleprogress library), which is
 * not served here: a round progress view that draws a rim, an arc for value / max value and an
 * optional text in the middle, or a turning arc while it spins.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a grey rim and, from the top, an arc for value over maxValue, with value clamped to that
 * range; while spinning it draws a 90-degree arc that moves 8 degrees each frame instead.
 * setBarColor here uses only the first colour given, while the library's view spreads all the
 * colours it is given into a gradient along the bar.
 */
public class CircleProgressView extends View {

    private static final float SPIN_ARC = 90f;
    private static final float SPIN_STEP = 8f;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private float maxValue = 100f;
    private float value;
    private String text;
    private boolean spinning;
    private float spinAngle;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(3 * density);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(3 * density);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
        spinPaint.set(barPaint);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    /**
     * Shows this value on the arc; a spinning view stops spinning.
     */
    public void setValue(float value) {
        this.value = value;
        spinning = false;
        invalidate();
    }

    public float getCurrentValue() {
        return value;
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setBarColor(int... colors) {
        if (colors.length > 0) {
            barPaint.setColor(colors[0]);
            invalidate();
        }
    }

    public void setSpinBarColor(int color) {
        spinPaint.setColor(color);
        invalidate();
    }

    /**
     * Turns an arc around the rim until stopSpinning() or setValue() shows progress again.
     */
    public void spin() {
        spinning = true;
        postInvalidateOnAnimation();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = rimPaint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * inset;
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + inset + (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * inset - size) / 2;
        float top = getPaddingTop() + inset + (getHeight() - getPaddingTop() - getPaddingBottom() - 2 * inset - size) / 2;
        bounds.set(left, top, left + size, top + size);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        if (spinning) {
            canvas.drawArc(bounds, spinAngle - 90, SPIN_ARC, false, spinPaint);
            spinAngle = (spinAngle + SPIN_STEP) % 360;
            postInvalidateOnAnimation();
        } else if (maxValue > 0) {
            float sweep = 360f * Math.max(0f, Math.min(value, maxValue)) / maxValue;
            canvas.drawArc(bounds, -90, sweep, false, barPaint);
        }
        if (text != null) {
            float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, bounds.centerX(), baseline, textPaint);
        }
    }
}
