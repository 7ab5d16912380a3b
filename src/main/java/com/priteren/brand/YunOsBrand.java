/*
 * Reports "YunOS" and sets needsTip only when the ro.yunos.version property is non-empty.
 */
package com.priteren.brand;

/**
 * 阿里云OS
 */
public class YunOsBrand extends Brand {

    @Override
    public String getBrandName() {
        return "YunOS";
    }

    @Override
    protected void detectVendorFlags() {
        if (!isEmpty(getProperty("ro.yunos.version"))) {
            needsTip = true;
        }
    }
}
