/*
 * Holds request constants: a user-agent string that carries the device SDK level, and the login,
 * register and confirm URLs, each built from one account base path.
 */
package com.cylevel.youchat;

import android.os.Build;

public class AppConstants {

    public static final String userAgent = "Android(" + Build.VERSION.SDK_INT + ")/app_v(4.74)/app_b(125)";

    public static class AccountEndpoints {
        /**
         * The replace turns the "/v2" segment into "/v3" before the action suffix is appended, so
         * each URL ends in "/v3/api/account/<action>".
         */
        public static final String loginUrl = "https://api.messenger.example/v2/api/account".replace("/v2", "/v3") + "/login";
        public static final String registerUrl = "https://api.messenger.example/v2/api/account".replace("/v2", "/v3") + "/register";
        public static final String confirmUrl = "https://api.messenger.example/v2/api/account".replace("/v2", "/v3") + "/confirm";
    }

}
