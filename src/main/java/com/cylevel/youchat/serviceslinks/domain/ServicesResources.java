/*
 * Maps each service name to its drawable resource id, using the same constant names as
 * ServicesLinks.
 */
package com.cylevel.youchat.serviceslinks.domain;

import com.cylevel.youchat.R;

public enum ServicesResources {
    ADX(R.drawable.activity_services_adx) ,
    ADX_MAIL(R.drawable.activity_services_mail),
    A_PAY(R.drawable.activity_services_apay),
    CRYPTO ( R.drawable.activity_services_crypto),
    CMLX(R.drawable.ic_cryptomines),
    A_SPORTS(R.drawable.activity_services_esports),
    DISCOVER(R.drawable.activity_services_discover),
    E_WALLET(R.drawable.activity_services_ewallet),
    APP_MART(R.drawable.activity_services_adxapps),
    REWARDS(R.drawable.activity_services_irewards),
    A_BEY(R.drawable.activity_services_trade),
    TUTORIALS(R.drawable.activity_services_tutorials),
    ADX_APP_MART(R.drawable.activity_services_adx_app_mart),
    ABEY_SHOP(R.drawable.activity_services_abey_shop);

    public int resource;

    ServicesResources(int resource) {
        this.resource = resource;
    }

    /**
     * The argument is matched against constant names, so "ADX" returns the ADX drawable. A string
     * that matches no constant, an address included, makes valueOf throw IllegalArgumentException.
     */
    public static int getResource(String url) {
        return valueOf(url).resource;
    }
}
