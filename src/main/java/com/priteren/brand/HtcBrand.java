/*
 * Detects HTC devices from two HTC properties or the client id base; every other behaviour is
 * inherited.
 */
package com.priteren.brand;

public class HtcBrand extends Brand {
    @Override
    public String getBrandName() {
        return "HTC";
    }

    @Override
    protected void detectVendorFlags() {
        String propertyValue = getProperty("ro.com.google.clientidbase");
        if (!Brand.isEmpty(getProperty("htc.build.stage")) || !Brand.isEmpty(getProperty("ro.htc.bluetooth.sap"))) {
            this.needsTip = true;
        } else if (!Brand.isEmpty(propertyValue) && "android-htc-rev".contains(propertyValue)) {
            this.needsTip = true;
        }
    }
}
