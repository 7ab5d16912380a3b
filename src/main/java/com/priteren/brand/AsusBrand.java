/*
 * Detects Asus devices from the client id base property and opens Asus auto-start and battery
 * screens. When the first launch fails, it falls back to the inherited behaviour.
 */
package com.priteren.brand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class AsusBrand extends Brand {

    @Override
    public String getBrandName() {
        return "Asus";
    }

    @Override
    public boolean openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"));
        autoStartOpened = Brand.tryStartIntent(context, intent);
        if (!autoStartOpened) {
            // The inherited auto-start method launches nothing and leaves the field unchanged, so
            // the false result stands.
            super.openAutoStartSettings(context);
        }
        return autoStartOpened;
    }

    @Override
    public boolean openBatterySettings(Context context) {
        Intent intent = new Intent();
        // From API M the platform's battery optimization list is opened instead of the vendor
        // power saver screen. If that launch fails, the inherited method may launch the exemption
        // request and set the field, which is why the field is returned after that call rather
        // than before it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else {
            intent.setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.powersaver.PowerSaverSettings"));
        }
        batteryIntentOpened = Brand.tryStartIntent(context, intent);
        if (!batteryIntentOpened) {
            super.openBatterySettings(context);
        }
        return batteryIntentOpened;
    }

    @Override
    protected void detectVendorFlags() {
        if ("android-asus".equalsIgnoreCase(this.getProperty("ro.com.google.clientidbase"))) {
            this.needsTip = true;
        }
        autoStartOpened = true;
        batteryIntentOpened = true;
    }
}
