/*
 * Holds two API credentials, each read once at class initialization from a static getter on
 * HttpPublicRequestTools.
 */
package com.cylevel.youchat;

import com.cylevel.youchat.api.http.HttpPublicRequestTools;

public class PublicRequestConfig {

    // api configuration
    public static final String publicToken = HttpPublicRequestTools.getStaticKey();
    public static final String publicSecret = HttpPublicRequestTools.getApiKey();
}
