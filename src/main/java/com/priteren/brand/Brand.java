/*
 * Base type for per-vendor helpers that check system properties to decide whether the device
 * belongs to their vendor and that try to open the vendor's auto-start and battery settings
 * screens. The constructor calls detectVendorFlags, which subclasses override to set needsTip and
 * often to preset the two opened flags to true. The open methods then launch Intents through
 * tryStartIntent and overwrite those flags with whether a launch succeeded. The title, message,
 * description, step index and selected fields are plain holders with accessors for callers.
 */
package com.priteren.brand;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.priteren.property.SystemPropertyReader;
import com.priteren.property.ReflectionSystemPropertyReader;

import java.util.List;

public abstract class Brand {
    private static String TAG = "Brand";
    /**
     * These flags are package-visible so that subclasses in this package can set them directly
     * from detectVendorFlags and from their open methods.
     */
    boolean batteryIntentOpened;
    boolean autoStartOpened;
    boolean needsTip;
    private boolean selected;
    private int titleRes;
    private int messageRes;
    private final String manufacturer;
    private int descriptionRes;
    private int stepIndex;
    /**
     * This field is static, so one reader is created on first use and shared by every instance.
     */
    private static SystemPropertyReader propertyReader;

    public Brand() {
        this.needsTip = false;
        this.batteryIntentOpened = false;
        this.autoStartOpened = false;
        this.selected = false;

        //确定当前品牌
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String display = Build.DISPLAY;
        this.manufacturer = Build.MANUFACTURER;
        int apiLevel = Build.VERSION.SDK_INT;

        // This call runs before any subclass constructor body or field initializer, so an override
        // may rely only on the fields of this class. The base version throws, so a subclass that
        // does not override it cannot be constructed.
        detectVendorFlags();
    }

    static boolean tryStartIntent(Context context, Intent intent) {
        // An empty result means no installed activity matches, so the method logs and returns
        // false without calling startActivity.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        //intent is not exist，if size==0
        if (list.size() > 0) {
            // setFlags replaces any flags already on the Intent. NEW_TASK lets the start work when
            // the Context is not an Activity. A start that still throws is logged and reported as
            // false.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Intent is not available! " + intent, e);
            }
        } else {
            Log.e(TAG, "Intent is not available! " + intent);
        }
        return false;
    }

    static boolean isEmpty(CharSequence val) {
        return val == null || val.length() == 0;
    }

    static String getAppName(Context context) {
        String name = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            name = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // When the app's own package lookup fails, the package name stands in as the label.
            name = context.getPackageName();
        }
        return name;
    }

    public String getBrandName() {
        return "Other";
    }

    String getProperty(String key) {
        if (propertyReader == null) {
            propertyReader = new ReflectionSystemPropertyReader();
        }
        return propertyReader.readProperty(key);
    }

    public void setDescriptionRes(int descriptionRes) {
        this.descriptionRes = descriptionRes;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean openAutoStartSettings(Context context) {
        return this.isAutoStartOpened();
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public boolean openBatterySettings(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The exemption request is launched for this package only on API N and above, and only
            // when the app is not yet exempt. Otherwise the flag is returned unchanged, which is
            // whatever detectVendorFlags preset.
            if (!powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                this.batteryIntentOpened = Brand.tryStartIntent(context, intent);
                return this.isBatteryIntentOpened();
            }
        }
        return this.isBatteryIntentOpened();
    }

    public int getDescriptionRes() {
        return this.descriptionRes;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getStepIndex() {
        return this.stepIndex;
    }

    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Brand) {
            Brand b = (Brand) o;
            // Two brands are equal when their names match, regardless of their class or their
            // other fields.
            return b.getBrandName().equals(this.getBrandName());
        }
        return super.equals(o);
    }

    public int getMessageRes() {
        return messageRes;
    }

    public boolean isAutoStartOpened() {
        return this.autoStartOpened;
    }

    public boolean isBatteryIntentOpened() {
        return batteryIntentOpened;
    }

    protected void detectVendorFlags() {
        throw new AssertionError("must be implemented!");
    }

    public boolean isNeedsTip() {
        return needsTip;
    }

    public boolean isSelected() {
        return this.selected;
    }
}
