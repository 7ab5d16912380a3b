/*
 * Fallback brand that always flags that a tip is needed, and on Android N or later marks the
 * battery step as already opened.
 */
package com.priteren.brand;

import android.os.Build;

/**
 * 默认机型：兜底策略。
 */
public class DefaultBrand extends Brand {

    @Override
    protected void detectVendorFlags() {
        needsTip = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.batteryIntentOpened = true;
        }
    }
}
