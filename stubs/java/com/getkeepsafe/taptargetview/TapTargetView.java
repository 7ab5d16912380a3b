/*
 * Stand-in for com.getkeepsafe.taptargetview.TapTargetView (the TapTargetView library), which is
 * served only in AndroidX versions that clash with the support libraries: a plain overlay over the
 * activity that shades the screen, rings the target view and shows the hint's text. A tap inside
 * the ring reports onTargetClick, a tap elsewhere onTargetCancel; by default both close the hint.
 */
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TapTargetView extends FrameLayout {

    /** What the hint reports; the default methods close it. */
    public static class Listener {

        public void onTargetClick(TapTargetView view) {
            view.dismiss(true);
        }

        public void onTargetCancel(TapTargetView view) {
            view.dismiss(false);
        }
    }

    private final TapTarget target;
    private final Listener listener;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] targetLocation = new int[2];
    private final int[] ownLocation = new int[2];
    private boolean visible = true;

    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        TapTargetView view = new TapTargetView(activity, target, listener);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public TapTargetView(Context context, TapTarget target, Listener listener) {
        super(context);
        this.target = target;
        this.listener = listener != null ? listener : new Listener();
        setWillNotDraw(false);
        setClickable(true);
        setBackgroundColor(Color.argb(Math.round(target.outerCircleAlpha * 255), 0x1e, 0x88, 0xe5));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.WHITE);
        if (target.drawShadow) {
            ringPaint.setShadowLayer(4, 0, 2, Color.BLACK);
        }

        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        text.setText(TextUtils.isEmpty(target.description) ? target.title
                : target.title + "\n" + target.description);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public boolean isVisible() {
        return visible;
    }

    /** Closes the hint; tapped tells whether the target was tapped. */
    public void dismiss(boolean tapped) {
        visible = false;
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    private float radius() {
        return target.targetRadius * getResources().getDisplayMetrics().density;
    }

    /** The target's centre in this view's coordinates, in targetLocation. */
    private void locateTarget() {
        target.view.getLocationOnScreen(targetLocation);
        getLocationOnScreen(ownLocation);
        targetLocation[0] += target.view.getWidth() / 2 - ownLocation[0];
        targetLocation[1] += target.view.getHeight() / 2 - ownLocation[1];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        locateTarget();
        canvas.drawCircle(targetLocation[0], targetLocation[1], radius(), ringPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        locateTarget();
        float dx = event.getX() - targetLocation[0];
        float dy = event.getY() - targetLocation[1];
        float radius = radius();
        if (dx * dx + dy * dy <= radius * radius) {
            listener.onTargetClick(this);
        } else {
            listener.onTargetCancel(this);
        }
        return true;
    }
}
