/*
 * Detects Gionee devices from Gionee ROM properties or the client id base and opens one vendor
 * auto-start screen. Battery handling is inherited.
 */
package com.priteren.brand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GioneeBrand extends Brand {
    @Override
    public String getBrandName() {
        return "Gionee";
    }

    @Override
    public boolean openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.gionee.softmanager", "com.gionee.softmanager.MainActivity"));
        autoStartOpened = Brand.tryStartIntent(context, intent);
        return this.autoStartOpened;
    }

    @Override
    protected void detectVendorFlags() {
        if (!Brand.isEmpty(this.getProperty("ro.gn.gnromvernumber")) || !Brand.isEmpty(this.getProperty("ro.gn.amigo.systemui.support"))) {
            needsTip = true;
        } else if ("android-gionee".equalsIgnoreCase(this.getProperty("ro.com.google.clientidbase"))) {
            needsTip = true;
        }
        // Only the auto-start flag is preset. The battery flag stays false until the inherited
        // battery method sets it.
        autoStartOpened = true;
    }
}
