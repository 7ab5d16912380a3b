/*
 * ZTE brand handling. It opens one of two heartyservice screens for auto-start and detects ZTE
 * builds from the build user property.
 */
package com.priteren.brand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 中兴机型。
 */
public class ZteBrand extends Brand {

    @Override
    public String getBrandName() {
        return "ZTE";
    }

    /**
     * Falls back to the clear-app settings screen only when the auto-run manager could not be
     * started.
     */
    @Override
    public boolean openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.zte.heartyservice",
                "com.zte.heartyservice.autorun.AppAutoRunManager"));
        autoStartOpened = tryStartIntent(context, intent);
        if (!autoStartOpened) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.zte.heartyservice",
                    "com.zte.heartyservice.setting.ClearAppSettingsActivity"));
            autoStartOpened = tryStartIntent(context, intent);
        }
        return autoStartOpened;
    }

    @Override
    protected void detectVendorFlags() {
        // contains is case-sensitive, so a build user of "zte-build" matches but "ZTE-build" does
        // not.
        String buildUser = getProperty("ro.build.user");
        if (!isEmpty(buildUser) && buildUser.contains("zte")) {
            needsTip = true;
        }
        // Only the auto-start flag is preset to true here, and the battery flag is left as it was.
        autoStartOpened = true;
    }
}
