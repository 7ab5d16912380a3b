/*
 * Builds requests for public endpoints that are called before login and signs them so the server
 * can check them without a user token. It copies the caller's parameters into a sorted map and
 * adds the public apiKey and a millisecond timestamp. For POST and GET it then computes a
 * signature with HttpPublicRequestTools.hmacSign over the encoded parameters and sends it as an
 * extra hash field.
 */
package com.cylevel.youchat.api.http;

import com.cylevel.youchat.AppConstants;
import com.cylevel.youchat.PublicRequestConfig;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import okio.Buffer;

import org.jivesoftware.smackx.hoxt.packet.HttpMethod;

public class RequestSigner {

    private HttpPublicRequestTools tools = new HttpPublicRequestTools();


    public Request buildSignedRequest(Map<String, String> params, HttpMethod method, String url) {

        // Copying leaves the caller's map untouched, and sorting gives both the body and the
        // signed text the same key order.
        params = new TreeMap<>(params);
        params.put("apiKey", PublicRequestConfig.publicToken);
        // The current time in milliseconds, so two otherwise identical requests produce different
        // signatures.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        Set<String> set = params.keySet();
        Iterator<String> iterator = set.iterator();

        StringBuilder sb = new StringBuilder();
        Request.Builder builder = new Request.Builder();

        if (HttpMethod.POST.name().equals(method.name())) {
            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

            while (iterator.hasNext()) {

                String key = iterator.next();
                formBuilder.add(key, params.get(key));

            }

            String hash = null;
            try {
                Buffer buffer = new Buffer();
                // Signs the exact form-encoded text the body would contain before the hash is
                // added, so the hash field itself is not part of the signed text.
                formBuilder.build().writeTo(buffer);
                String signStr = buffer.readUtf8();
                hash = tools.hmacSign(signStr);
                // If writing the form fails, the request is still built and sent, but without a
                // hash field.
                formBuilder.add("hash", hash);
            } catch (IOException e) {
            }

            builder.url(url);
            builder.header("AppVersion", AppConstants.userAgent);
            builder.post(formBuilder.build());

        } else if (HttpMethod.GET.name().equals(method.name())) {
            HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(url).newBuilder();
            while (iterator.hasNext()) {

                String key = iterator.next();
                // GET signs a string built here: key=value pairs joined by "&" in key order, with
                // values URL-encoded as UTF-8, for example "apiKey=k&email=a%40b.c&timestamp=1".
                if (sb.length() != 0) {
                    sb.append("&");
                }
                sb.append(key);
                sb.append("=");
                try {
                    sb.append(URLEncoder.encode(params.get(key), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported
                }
                // The query parameter is added with the raw value, and HttpUrl applies its own
                // encoding, separate from the string being signed.
                httpUrlBuilder.addQueryParameter(key, params.get(key));

            }
            String hash = tools.hmacSign(sb.toString());
            httpUrlBuilder.addQueryParameter("hash", hash);
            builder.url(httpUrlBuilder.build());
            builder.header("AppVersion", AppConstants.userAgent);
            builder.get();

        } else if(HttpMethod.DELETE.name().equals(method.name())) {
            // DELETE gets no hash or AppVersion change to its URL; the sorted parameters,
            // including apiKey and timestamp, go only in the form body.
            HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(url).newBuilder();
            FormEncodingBuilder formBuilder = new FormEncodingBuilder();
            while (iterator.hasNext()) {

                String key = iterator.next();
                formBuilder.add(key, params.get(key));
            }
            builder.url(httpUrlBuilder.build());
            builder.header("AppVersion", AppConstants.userAgent);
            builder.delete(formBuilder.build());
        }else{
            // Any other method only sets GET, with no URL or headers.
            builder.get();
        }

        return builder.build();
    }

}
