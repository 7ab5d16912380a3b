/*
 * Detects Huawei devices from EMUI or system version properties. It opens Huawei screens for
 * auto-start and for battery protection, with no fallback to the inherited methods for either.
 */
package com.priteren.brand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class HuaweiBrand extends Brand {
    @Override
    public String getBrandName() {
        return "Huawei";
    }

    @Override
    public boolean openAutoStartSettings(Context context) {
        // Try the boot app manager action first, then the explicit startup manager activity.
        Intent intent = new Intent("huawei.intent.action.HSM_BOOTAPP_MANAGER");
        autoStartOpened = Brand.tryStartIntent(context, intent);
        if (!autoStartOpened) {
            // The second attempt reuses the same Intent, so it still carries the boot app manager
            // action alongside the explicit component.
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            this.autoStartOpened = Brand.tryStartIntent(context, intent);
        }
        return this.autoStartOpened;
    }

    @Override
    public boolean openBatterySettings(Context context) {
        Intent intent = new Intent();
        // A failed launch here is returned as it is; the inherited exemption request is not tried.
        intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        batteryIntentOpened = Brand.tryStartIntent(context, intent);
        return batteryIntentOpened;
    }

    @Override
    protected void detectVendorFlags() {
        if (!Brand.isEmpty(this.getProperty("ro.build.version.emui")) || !Brand.isEmpty(this.getProperty("ro.build.hw_emui_api_level"))) {
            needsTip = true;
        } else if (!Brand.isEmpty(this.getProperty("ro.confg.hw_systemversion"))) {
            needsTip = true;
        }
        // Both flags start true and are replaced only when the matching open method runs.
        this.batteryIntentOpened = true;
        this.autoStartOpened = true;
    }
}
