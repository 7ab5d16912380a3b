package com.cylevel.youchat.view;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.gordonwong.materialsheetfab.AnimatedFab;

/**
 * A floating action button that a MaterialSheetFab can open into its sheet and that shows and
 * hides itself with the design library's scale animation.
 */
public class AnimatableFab extends FloatingActionButton implements AnimatedFab {

    public AnimatableFab(Context context) {
        super(context);
    }

    public AnimatableFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableFab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void show(float translationX, float translationY) {
        setTranslationX(translationX);
        setTranslationY(translationY);
        show();
    }
}
