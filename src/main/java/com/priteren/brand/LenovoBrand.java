/*
 * Detects Lenovo devices from any of three Lenovo properties or from the client id base. It opens
 * one Lenovo screen for auto-start and one for high-power apps, and each method returns its single
 * launch result with no fallback.
 */
package com.priteren.brand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class LenovoBrand extends Brand {
    @Override
    public String getBrandName() {
        return "Lenovo";
    }

    @Override
    public boolean openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.lenovo.security", "com.lenovo.security.purebackground.PureBackgroundActivity"));
        autoStartOpened = Brand.tryStartIntent(context, intent);
        return this.autoStartOpened;
    }

    @Override
    public boolean openBatterySettings(Context context) {
        Intent intent = new Intent();
        // The $ is the binary-name separator, which points the component at an activity class
        // nested inside Settings.
        intent.setComponent(new ComponentName("com.lenovo.powersetting", "com.lenovo.powersetting.ui.Settings$HighPowerApplicationsActivity"));
        batteryIntentOpened = Brand.tryStartIntent(context, intent);
        return this.batteryIntentOpened;
    }

    @Override
    protected void detectVendorFlags() {
        if (!Brand.isEmpty(this.getProperty("ro.lenovo.device")) || !Brand.isEmpty(this.getProperty("ro.lenovo.platform")) || !Brand.isEmpty(this.getProperty("ro.lenovo.adb"))) {
            this.needsTip = true;
        } else if ("android-lenovo".equalsIgnoreCase(this.getProperty("ro.com.google.clientidbase"))) {
            this.needsTip = true;
        }
        // Both flags read true until the matching open method replaces them.
        this.batteryIntentOpened = true;
        this.autoStartOpened = true;
    }
}
