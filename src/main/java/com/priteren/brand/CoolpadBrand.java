/*
 * Detects Coolpad devices from yulong version properties or the client id base and opens one
 * vendor auto-start screen. Battery handling is inherited.
 */
package com.priteren.brand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class CoolpadBrand extends Brand {
    @Override
    public String getBrandName() {
        return "Coolpad";
    }

    @Override
    public boolean openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.yulong.android.security", "com.yulong.android.seccenter.tabbarmain"));
        autoStartOpened = Brand.tryStartIntent(context, intent);
        return autoStartOpened;
    }

    @Override
    protected void detectVendorFlags() {
        if (!Brand.isEmpty(this.getProperty("ro.yulong.version.release")) || !Brand.isEmpty(this.getProperty("ro.yulong.version.tag"))) {
            this.needsTip = true;
        } else if ("android-coolpad".equalsIgnoreCase(this.getProperty("ro.com.google.clientidbase"))) {
            this.needsTip = true;
        }
        // The flag is preset to true, so isAutoStartOpened reports true until an open attempt
        // replaces it with the launch result.
        this.autoStartOpened = true;
    }
}
