/*
 * Detects LG devices when any of three LG software or factory version properties is non-empty.
 * Everything else is inherited, so both opened flags stay false.
 */
package com.priteren.brand;

public class LgBrand extends Brand {
    @Override
    public String getBrandName() {
        return "LG";
    }

    @Override
    protected void detectVendorFlags() {
        if (!Brand.isEmpty(this.getProperty("ro.lge.swversion")) || !Brand.isEmpty(this.getProperty("ro.lge.swversion_short")) || !Brand.isEmpty(this.getProperty("ro.lge.factoryversion"))) {
            needsTip = true;
        }
    }
}
