/*
 * Smartisan OS support. Auto-start opens the security app's invoke-history screen by explicit
 * component. Detection sets needsTip when the Smartisan version property is present or the client
 * id base matches.
 */
package com.priteren.brand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 锤子机型（Smartisan OS）
 */
public class SmartisanBrand extends Brand {

    @Override
    public String getBrandName() {
        return "Smartisan";
    }

    @Override
    public boolean openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        // 权限管理中的自启动页面
        intent.setComponent(new ComponentName("com.smartisanos.security",
                "com.smartisanos.security.invokeHistory.InvokeHistoryActivity"));
        autoStartOpened = tryStartIntent(context, intent);
        return autoStartOpened;
    }

    @Override
    protected void detectVendorFlags() {
        // A Smartisan OS property or the smartisan client id base marks the device.
        if (!isEmpty(getProperty("ro.smartisan.version"))
                || "android-smartisan".equalsIgnoreCase(getProperty("ro.com.google.clientidbase"))) {
            needsTip = true;
        }
        // The battery flag is set too, but this class does not override openBatterySettings, so
        // the base class handles that request.
        batteryIntentOpened = true;
        autoStartOpened = true;
    }
}
