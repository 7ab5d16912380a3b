package com.cylevel.youchat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that draws a soft shadow along its top edge over its children, as if the toolbar above
 * it cast one onto the content.
 */
public class DrawShadowFrameLayout extends FrameLayout {

    private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x33000000, 0x00000000});
    private final int shadowHeight;

    public DrawShadowFrameLayout(Context context) {
        this(context, null);
    }

    public DrawShadowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadowHeight = Math.round(4 * context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        shadow.setBounds(0, 0, getWidth(), shadowHeight);
        shadow.draw(canvas);
    }
}
