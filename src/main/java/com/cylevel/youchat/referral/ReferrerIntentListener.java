/*
 * Receives a broadcast carrying a referrer string, URL-decodes it, reads the yc_ref_code query
 * parameter and saves that value in AppPreferences as the registration referrer id.
 */
package com.cylevel.youchat.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.UrlQuerySanitizer;

import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ReferrerIntentListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() == null) {
            return;
        }

        String referrerUrl = intent.getExtras().getString("referrer");
        if (StringUtils.isEmpty(referrerUrl)) {
            return;
        }

        try {
            // If decoding fails, the raw string is parsed as is. For example,
            // utm_source%3Dx%26yc_ref_code%3Dabc decodes to utm_source=x&yc_ref_code=abc, which
            // yields abc.
            referrerUrl = URLDecoder.decode(referrerUrl, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        } catch (IllegalArgumentException ignore) {}

        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        // No parameters are registered with the sanitizer, so this is needed for yc_ref_code to be
        // read at all.
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseQuery(referrerUrl);
        String referrerId = sanitizer.getValue("yc_ref_code");

        if (StringUtils.isEmpty(referrerId)) {
            return;
        }
        AppPreferences.getInstance().setRegisterReferrerIdFromUrl(referrerId);
    }
}
