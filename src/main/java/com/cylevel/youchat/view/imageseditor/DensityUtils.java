package com.cylevel.youchat.view.imageseditor;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Density-independent sizes in whole pixels, and colours of the current theme.
 */
public class DensityUtils {

    /**
     * Rounded to whole pixels by the system display's density: 8 dp at density 2.0 gives 16 px.
     */
    public static int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * Rounded to whole pixels by the density of the given context.
     */
    public static int dpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * The colour a theme attribute (such as android.R.attr.textColorSecondary) resolves to in the
     * context's theme, following a colour state list to its default colour.
     */
    public static int resolveThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
