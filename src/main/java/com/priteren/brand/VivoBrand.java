/*
 * Vivo brand handling. It opens vendor auto-start and battery screens by trying known activities
 * in turn, and it detects Vivo devices from OS name and version properties or the Google client-id
 * base. Each open method stores its outcome in the shared opened flag and returns it.
 */
package com.priteren.brand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * vivo 机型
 */
public class VivoBrand extends Brand {

    @Override
    public String getBrandName() {
        return "Vivo";
    }

    /**
     * Tries the whitelist screen, then the background start-up manager, then the iqoo start-up
     * manager, and stops at the first one that tryStartIntent reports as started.
     */
    @Override
    public boolean openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        // vivo 白名单管理页面
        intent.setComponent(new ComponentName("com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
        autoStartOpened = tryStartIntent(context, intent);
        if (!autoStartOpened) {
            // 后台启动管理页面
            intent = new Intent();
            intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            autoStartOpened = tryStartIntent(context, intent);
            if (!autoStartOpened) {
                // 用 setClassName 再尝试 iqoo 后台启动管理页面
                intent = new Intent();
                // setClassName sets the component from a package and class name just as
                // setComponent does, so this is one more explicit target.
                intent.setClassName("com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
                autoStartOpened = tryStartIntent(context, intent);
            }
        }
        return autoStartOpened;
    }

    /**
     * Tries the excessive power manager and then the iqoo power-saving screen. batteryIntentOpened
     * ends up false only if both attempts fail.
     */
    @Override
    public boolean openBatterySettings(Context context) {
        Intent intent = new Intent();
        // vivo 后台高耗电管理页面
        intent.setComponent(new ComponentName("com.vivo.abe",
                "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"));
        batteryIntentOpened = tryStartIntent(context, intent);
        if (!batteryIntentOpened) {
            // iqoo 省电管理页面
            intent = new Intent();
            intent.setComponent(new ComponentName("com.iqoo.powersaving",
                    "com.iqoo.powersaving.PowerSavingManagerActivity"));
            batteryIntentOpened = tryStartIntent(context, intent);
        }
        return batteryIntentOpened;
    }

    /**
     * needsTip depends on detection, but both opened flags are set to true whatever the property
     * check finds, so they read as opened until an open method overwrites them.
     */
    @Override
    protected void detectVendorFlags() {
        if (!isEmpty(getProperty("ro.vivo.os.name"))
                || !isEmpty(getProperty("ro.vivo.os.version"))
                || "android-vivo".equalsIgnoreCase(getProperty("ro.com.google.clientidbase"))) {
            needsTip = true;
        }
        batteryIntentOpened = true;
        autoStartOpened = true;
    }
}
