package com.cylevel.youchat.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Country calling codes for the phone number fields.
 */
public class PhoneUtil {

    /**
     * The calling code of the SIM's country, else of the network's, else of the locale's; 0 when
     * none is known. Reading the SIM needs the phone state permission.
     */
    public static int getCountryCallingCode(Context context) {
        String region = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            region = telephony.getSimCountryIso();
            if (StringUtils.isEmpty(region)) {
                region = telephony.getNetworkCountryIso();
            }
        }
        if (StringUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.US));
    }

    /**
     * True when the code is in the table of {@link CountryCode}.
     */
    public static boolean isValidCountryCode(int code) {
        for (CountryCode country : CountryCode.getCountries()) {
            if (country.getCallingCode() == code) {
                return true;
            }
        }
        return false;
    }
}
