package com.priteren.brand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 乐视机型（EUI）
 */
public class LeEcoBrand extends Brand {

    @Override
    public String getBrandName() {
        return "Le";
    }

    @Override
    public boolean openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        // 手机管家自启动管理页面
        intent.setComponent(new ComponentName("com.letv.android.letvsafe",
                "com.letv.android.letvsafe.AutobootManageActivity"));
        autoStartOpened = tryStartIntent(context, intent);
        return autoStartOpened;
    }

    @Override
    protected void detectVendorFlags() {
        // An EUI property or the letv client id base marks the device. EUI has no battery screen
        // of its own, so only auto-start reads as opened.
        if (!isEmpty(getProperty("ro.letv.release.version"))
                || !isEmpty(getProperty("ro.product.letv_name"))
                || "android-letv".equalsIgnoreCase(getProperty("ro.com.google.clientidbase"))) {
            needsTip = true;
        }
        autoStartOpened = true;
    }
}
