/*
 * Meizu (Flyme) support. Opening auto-start sends the security app's per-app permission action.
 * Detection sets needsTip when a Flyme or Meizu property, or the client id base, matches.
 */
package com.priteren.brand;

import android.content.Context;
import android.content.Intent;

/**
 * 魅族机型（Flyme）
 */
public class MeizuBrand extends Brand {

    @Override
    public String getBrandName() {
        return "Meizu";
    }

    @Override
    public boolean openAutoStartSettings(Context context) {
        // 手机管家中本应用的权限页面
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The permission page belongs to one app, so the extra carries this app's own package
        // name.
        intent.putExtra("packageName", context.getPackageName());
        autoStartOpened = tryStartIntent(context, intent);
        return autoStartOpened;
    }

    @Override
    protected void detectVendorFlags() {
        // A Flyme property or the meizu client id base marks the device.
        if (!isEmpty(getProperty("ro.meizu.product.model"))
                || !isEmpty(getProperty("ro.flyme.published"))
                || "android-meizu".equalsIgnoreCase(getProperty("ro.com.google.clientidbase"))) {
            needsTip = true;
        }
        // This runs whether or not the device matched. openAutoStartSettings later overwrites the
        // flag with tryStartIntent's result.
        autoStartOpened = true;
    }
}
