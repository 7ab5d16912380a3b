/*
 * Detects Oppo devices from Oppo theme or version properties or from the client id base, and opens
 * Oppo screens by trying a fixed chain of explicit components. Each chain stops at the first
 * launch that succeeds and returns false only if every candidate fails. Neither chain falls back
 * to the inherited methods. Both flags are preset to true until an open method runs.
 */
package com.priteren.brand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class OppoBrand extends Brand {
    @Override
    public String getBrandName() {
        return "Oppo";
    }

    @Override
    public boolean openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        // Four candidates are tried in this order across two security-center packages, and the
        // field keeps the result of the last attempt made.
        intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity"));
        autoStartOpened = Brand.tryStartIntent(context, intent);
        if (!autoStartOpened) {
            Intent intent2 = new Intent();
            intent2.setComponent(new ComponentName("com.color.safecenter", "com.color.safecenter.permission.startup.StartupAppListActivity"));
            autoStartOpened = Brand.tryStartIntent(context, intent2);
            if (!autoStartOpened) {
                Intent intent3 = new Intent();
                intent3.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                autoStartOpened = Brand.tryStartIntent(context, intent3);
                if (!autoStartOpened) {
                    Intent intent4 = new Intent();
                    intent4.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"));
                    this.autoStartOpened = Brand.tryStartIntent(context, intent4);
                }
            }
        }
        return this.autoStartOpened;
    }

    @Override
    public boolean openBatterySettings(Context context) {
        Intent intent = new Intent();
        // Five candidates are tried: three activities in one power-manager package, then a monitor
        // activity in the same package, then a background setting in another package.
        intent.setComponent(new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerAppsBgSetting"));
        batteryIntentOpened = Brand.tryStartIntent(context, intent);
        if (!batteryIntentOpened) {
            Intent intent2 = new Intent();
            intent2.setComponent(new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"));
            batteryIntentOpened = Brand.tryStartIntent(context, intent2);
            if (!batteryIntentOpened) {
                Intent intent3 = new Intent();
                intent3.setComponent(new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"));
                batteryIntentOpened = Brand.tryStartIntent(context, intent3);
                if (!batteryIntentOpened) {
                    Intent intent4 = new Intent();
                    // unflattenFromString expands the leading dot with the package name before the
                    // slash, giving the full class name inside that package.
                    intent4.setComponent(ComponentName.unflattenFromString("com.coloros.oppoguardelf/.MonitoredPkgActivity"));
                    batteryIntentOpened = Brand.tryStartIntent(context, intent4);
                    if (!batteryIntentOpened) {
                        Intent intent5 = new Intent();
                        intent5.setComponent(new ComponentName("com.color.safecenter", "com.color.purebackground.PureBackgroundSettingActivity"));
                        batteryIntentOpened = Brand.tryStartIntent(context, intent5);
                    }
                }
            }
        }
        return batteryIntentOpened;
    }

    @Override
    protected void detectVendorFlags() {
        // isEmpty treats null and empty alike, and equalsIgnoreCase called on the literal returns
        // false for null, so a missing property never matches.
        if (!Brand.isEmpty(getProperty("ro.oppo.theme.version")) || !Brand.isEmpty(this.getProperty("ro.oppo.version"))) {
            needsTip = true;
        } else if ("android-oppo".equalsIgnoreCase(this.getProperty("ro.com.google.clientidbase"))) {
            needsTip = true;
        }
        // The flags are preset so the is-opened getters read true on a detected device until an
        // open method replaces them.
        this.batteryIntentOpened = true;
        this.autoStartOpened = true;
    }
}
