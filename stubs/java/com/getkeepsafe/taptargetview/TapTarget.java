/*
 * Stand-in for com.getkeepsafe.taptargetview.TapTarget (the TapTargetView library): the served
 * versions are built on AndroidX and clash with the support libraries the app uses. It holds the
 * view a hint points at, the hint's text and how the hint is drawn.
 */
package com.getkeepsafe.taptargetview;

import android.view.View;

public class TapTarget {

    final View view;
    final CharSequence title;
    final CharSequence description;
    int targetRadius = 44;
    float outerCircleAlpha = 0.96f;
    boolean drawShadow;
    boolean tintTarget = true;

    private TapTarget(View view, CharSequence title, CharSequence description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title) {
        return forView(view, title, null);
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        return new TapTarget(view, title, description);
    }

    /** Radius of the circle around the target, in dp. */
    public TapTarget targetRadius(int targetRadius) {
        this.targetRadius = targetRadius;
        return this;
    }

    /** Opacity of the shade around the target, from 0 to 1. */
    public TapTarget outerCircleAlpha(float outerCircleAlpha) {
        this.outerCircleAlpha = outerCircleAlpha;
        return this;
    }

    public TapTarget drawShadow(boolean drawShadow) {
        this.drawShadow = drawShadow;
        return this;
    }

    public TapTarget tintTarget(boolean tintTarget) {
        this.tintTarget = tintTarget;
        return this;
    }
}
