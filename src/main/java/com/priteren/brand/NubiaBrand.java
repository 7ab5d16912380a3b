/*
 * Detects Nubia devices when the build user property contains the lowercase text nubia; all other
 * behaviour is inherited.
 */
package com.priteren.brand;

public class NubiaBrand extends Brand {
    @Override
    public String getBrandName() {
        return "Nubia";
    }

    @Override
    protected void detectVendorFlags() {
        String buildUser = this.getProperty("ro.build.user");
        if (!Brand.isEmpty(buildUser) && buildUser.contains("nubia")) {
            needsTip = true;
        }
    }
}
