package com.priteren.brand;

public class NubiaBrand extends Brand {
    @Override
    public String getBrandName() {
        return "Nubia";
    }

    @Override
    protected void detectVendorFlags() {
        String n = this.getProperty("ro.build.user");
        // Case-sensitive: the build user must contain lowercase "nubia".
        if (!Brand.isEmpty(n) && n.contains("nubia")) {
            needsTip = true;
        }
    }
}
