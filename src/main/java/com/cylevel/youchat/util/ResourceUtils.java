package com.cylevel.youchat.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Resource lookups that differ between platform versions.
 */
public class ResourceUtils {

    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }
}
