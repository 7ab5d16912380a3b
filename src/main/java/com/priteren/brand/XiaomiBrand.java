/*
 * Xiaomi brand handling. It opens MIUI auto-start and battery screens through a chain of explicit
 * and implicit intents, and it detects MIUI from version properties or the Google client-id base.
 * Each open method records its outcome in the shared opened flag it returns.
 */
package com.priteren.brand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * 小米机型
 */
public class XiaomiBrand extends Brand {

    @Override
    public String getBrandName() {
        return "Xiaomi";
    }

    /**
     * Tries the security center auto-start screen, then the background applications manager, then
     * the implicit action, and returns on the first success.
     */
    @Override
    public boolean openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        // 安全中心自启动管理页面
        intent.setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        autoStartOpened = tryStartIntent(context, intent);
        if (!autoStartOpened) {
            // 后台应用管理页面
            intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings",
                    "com.miui.securitycenter.power.BackgroundApplicationsManager"));
            autoStartOpened = tryStartIntent(context, intent);
            if (!autoStartOpened) {
                // 兜底：隐式 intent
                intent = new Intent("miui.intent.action.OP_AUTO_START");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                autoStartOpened = tryStartIntent(context, intent);
            }
        }
        return autoStartOpened;
    }

    /**
     * Tries the power keeper hidden-apps screen first. If that fails, it falls back to the battery
     * optimization check or the battery optimization settings page.
     */
    @Override
    public boolean openBatterySettings(Context context) {
        Intent intent = new Intent();
        // 省电策略（隐藏应用配置）页面
        intent.setComponent(new ComponentName("com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
        // Passes this app's package name and label so the target screen can show its entry.
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("package_label", getAppName(context));
        batteryIntentOpened = tryStartIntent(context, intent);
        if (!batteryIntentOpened) {
            // 兜底：已忽略电池优化则视为成功，否则打开电池优化设置页
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                batteryIntentOpened = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName()) || tryStartIntent(context, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
        }
        return batteryIntentOpened;
    }

    /**
     * needsTip follows detection, but both opened flags are set to true regardless, until an open
     * method replaces them.
     */
    @Override
    protected void detectVendorFlags() {
        if (!isEmpty(getProperty("ro.miui.ui.version.name"))
                || !isEmpty(getProperty("ro.miui.ui.version.code"))
                || "android-xiaomi".equalsIgnoreCase(getProperty("ro.com.google.clientidbase"))) {
            needsTip = true;
        }
        batteryIntentOpened = true;
        autoStartOpened = true;
    }
}
