/*
 * Draws the image, then covers it with a solid tabIndicatorColor layer that has a transparent
 * circle cut from its centre. The image shows only through that circular window, whose diameter is
 * the view's smaller side. All three constructors run initPaints before any drawing.
 */
package com.cylevel.youchat.stepclub.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.cylevel.youchat.R;

public class RunningChallengeView extends AppCompatImageView {

    private Paint clearPaint;
    private Paint fillPaint;

    public RunningChallengeView(Context context) {
        super(context);
        initPaints();
    }

    public RunningChallengeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RunningChallengeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_OUT clears the destination wherever the circle is drawn, making the filled layer
        // transparent inside it.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.tabIndicatorColor));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The division is done on ints before conversion to float: a 101-pixel width gives cx 50,
        // not 50.5.
        float cx = canvas.getWidth() / 2;
        float cy = canvas.getHeight() / 2;
        float radius = Math.min(cx, cy);

        // Cover the view and cut a transparent circle out of the middle
        int saveCount = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        // Drawing into the offscreen layer confines the DST_OUT erase to this fill, leaving the
        // image below intact until restoreToCount composites the layer.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), fillPaint);
        canvas.drawCircle(cx, cy, radius, clearPaint);
        canvas.restoreToCount(saveCount);
    }
}
