/*
 * Reports "Sony" and sets needsTip when either Sony system property is non-empty or the Google
 * client-id base equals "android-sonyericsson", ignoring case.
 */
package com.priteren.brand;

/**
 * 索尼机型。
 */
public class SonyBrand extends Brand {

    @Override
    public String getBrandName() {
        return "Sony";
    }

    @Override
    protected void detectVendorFlags() {
        if (!isEmpty(getProperty("ro.sony.irremote.protocol_type"))
                || !isEmpty(getProperty("ro.sony.fota.encrypteddata"))
                || "android-sonyericsson".equalsIgnoreCase(getProperty("ro.com.google.clientidbase"))) {
            needsTip = true;
        }
    }
}
