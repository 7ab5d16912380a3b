/*
 * Samsung support. Auto-start opens the vendor manager's auto-run screen by explicit component.
 * Battery settings open its battery screen, and fall back to the base class when that start fails.
 * Detection sets needsTip from the experience version or the client id base.
 */
package com.priteren.brand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 三星机型
 */
public class SamsungBrand extends Brand {

    @Override
    public String getBrandName() {
        return "Samsung";
    }

    @Override
    public boolean openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        // 智能管理器的自启动页面
        intent.setComponent(new ComponentName("com.samsung.android.sm_cn",
                "com.samsung.android.sm.ui.ram.AutoRunActivity"));
        autoStartOpened = tryStartIntent(context, intent);
        return autoStartOpened;
    }

    @Override
    public boolean openBatterySettings(Context context) {
        Intent intent = new Intent();
        // 智能管理器的电池页面；打不开时用系统的电池优化请求
        intent.setComponent(new ComponentName("com.samsung.android.sm",
                "com.samsung.android.sm.ui.battery.BatteryActivity"));
        batteryIntentOpened = tryStartIntent(context, intent);
        // Only the vendor screen's outcome is returned. The base class's result is not kept, so a
        // false return can still follow a fallback that opened a screen.
        if (!batteryIntentOpened) {
            super.openBatterySettings(context);
        }
        return batteryIntentOpened;
    }

    @Override
    protected void detectVendorFlags() {
        // The Samsung experience version or the samsung client id base marks the device.
        if (!isEmpty(getProperty("ro.build.version.sem"))
                || "android-samsung".equalsIgnoreCase(getProperty("ro.com.google.clientidbase"))) {
            needsTip = true;
        }
        // Both flags start true on every device, matched or not, until the open methods store
        // tryStartIntent's result.
        batteryIntentOpened = true;
        autoStartOpened = true;
    }
}
