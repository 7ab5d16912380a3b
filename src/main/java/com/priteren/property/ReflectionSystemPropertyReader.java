package com.priteren.property;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads system properties through android.os.SystemProperties, which apps can reach only by
 * reflection. A property that is not set, or cannot be read, gives an empty string.
 */
public class ReflectionSystemPropertyReader implements SystemPropertyReader {
    private static final String TAG = "SystemPropertyReader2";

    @Override
    public String readProperty(String propName) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, propName, "");
        } catch (Exception e) {
            Log.e(TAG, "Unable to read property " + propName, e);
            return "";
        }
    }
}
