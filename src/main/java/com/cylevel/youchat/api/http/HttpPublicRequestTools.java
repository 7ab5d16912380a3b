package com.cylevel.youchat.api.http;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keys of the public (signed) requests and the HMAC that signs them. The values are plain
 * settings of this build: the static key goes out as "apiKey", and the api key is the HMAC secret.
 */
public class HttpPublicRequestTools {
    private static final String STATIC_KEY = "youchat-android";
    private static final String API_KEY = "youchat-android-signing";

    public static String getStaticKey() {
        return STATIC_KEY;
    }

    public static String getApiKey() {
        return API_KEY;
    }

    /**
     * HMAC-SHA256 of the UTF-8 bytes of data under the api key, as lower-case hex.
     */
    public String hmacSign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(getApiKey().getBytes(Charset.forName("UTF-8")), "HmacSHA256"));
            byte[] digest = mac.doFinal(data.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }
}
