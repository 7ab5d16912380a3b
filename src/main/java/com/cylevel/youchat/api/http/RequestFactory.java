/*
 * Builds OkHttp requests for authenticated API calls: plain text, multipart uploads with a file,
 * form or query-encoded parameters, and JSON bodies. Most builders add an AppVersion header and
 * finish by stamping "Authorization: Bearer <token>" from the process-wide accessToken, which
 * setAccessToken updates and replaceAuthHeader reapplies to an existing request after a refresh.
 * Parameter maps are copied into a TreeMap, so fields are emitted in sorted key order.
 */
package com.cylevel.youchat.api.http;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.cylevel.youchat.AppConstants;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jivesoftware.smackx.hoxt.packet.HttpMethod;
import org.json.JSONObject;

public class RequestFactory {
    /**
     * Package-visible so ApiRequest can tell when a header holds the scheme with no token after
     * it.
     */
    static String authScheme = "Bearer";
    /**
     * Starts empty, so requests built before a token is set carry only the scheme in their
     * Authorization header.
     */
    private static volatile String accessToken = "";

    /**
     * header() replaces any Authorization value the request already had, so this can be applied to
     * a request that already carries one.
     */
    private synchronized Request attachAuthHeader(Request request) {
        Request.Builder builder = request.newBuilder();
        builder.header("Authorization", authScheme + " " + accessToken);
        return builder.build();
    }

    public static synchronized void setAccessToken(String accessToken) {
        RequestFactory.accessToken = accessToken;
    }

    /**
     * Used by ApiRequest after a re-login to give an already built request the current token; the
     * passed request itself is not changed, only rebuilt through newBuilder.
     */
    static synchronized Request replaceAuthHeader(Request request) {
        Request.Builder builder = request.newBuilder();
        builder.removeHeader("Authorization");
        builder.header("Authorization", authScheme + " " + accessToken);
        return builder.build();
    }

    /**
     * Adds neither AppVersion nor Authorization; any method other than POST becomes a GET and the
     * prepared body is not used.
     */
    public Request buildPlainRequest(String data, HttpMethod method, String url) {
        Request.Builder builder = new Request.Builder();
        MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");
        RequestBody body = RequestBody.create(MEDIA_TYPE_TEXT, data);

        if (method == HttpMethod.POST) {
            builder.url(url);
            builder.post(body);
        } else {
            builder.url(url);
            builder.get();
        }

        return builder.build();
    }

    /**
     * The MIME type is guessed from the file's extension, and an unknown extension leaves the file
     * part with a null media type. Text fields come first in key order, followed by the file part.
     */
    public Request buildFileRequest(Map<String, String> params, String fileKey, File file, String url) {
        Map<String, String> ss = new TreeMap<>(params);
        Set<String> keys = ss.keySet();
        Iterator<String> iterator = keys.iterator();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        MediaType mediaType = mimeType != null ? MediaType.parse(mimeType) : null;
        RequestBody fileBody = RequestBody.create(mediaType, file);

        MultipartBuilder multipartBuilder = new MultipartBuilder()
                .type(MultipartBuilder.FORM);
        while (iterator.hasNext()) {
            String key = iterator.next();
            multipartBuilder.addFormDataPart(key, ss.get(key));
        }
        multipartBuilder.addFormDataPart(fileKey, file.getName(), fileBody);
        RequestBody multipartBody = multipartBuilder.build();

        Request.Builder builder = new Request.Builder();
        builder.header("AppVersion", AppConstants.userAgent);
        builder.post(multipartBody);
        builder.url(url);

        return attachAuthHeader(builder.build());
    }

    /**
     * Same layout as buildFileRequest, but the caller gives the file name and MIME type instead of
     * having them derived from the file.
     */
    public Request buildMultipartRequest(Map<String, String> params, String fileKey, String fileName, File file, String fileType, String url) {
        Map<String, String> ss = new TreeMap<>(params);
        Set<String> keys = ss.keySet();
        Iterator<String> iterator = keys.iterator();
        MediaType mediaType = MediaType.parse(fileType);
        RequestBody fileBody = RequestBody.create(mediaType, file);

        MultipartBuilder multipartBuilder = new MultipartBuilder()
                .type(MultipartBuilder.FORM);
        while (iterator.hasNext()) {
            String key = iterator.next();
            multipartBuilder.addFormDataPart(key, ss.get(key));
        }
        multipartBuilder.addFormDataPart(fileKey, fileName, fileBody);
        RequestBody multipartBody = multipartBuilder.build();

        Request.Builder builder = new Request.Builder();
        builder.header("AppVersion", AppConstants.userAgent);
        builder.post(multipartBody);
        builder.url(url);

        return attachAuthHeader(builder.build());
    }

    /**
     * Methods are matched by enum name; POST and PUT send a form body, GET moves the parameters
     * into the query string and DELETE sends them as a form body.
     */
    public Request buildFormRequest(Map<String, String> params, HttpMethod method, String url) {
        Map<String, String> ss = new TreeMap<>(params);
        Set<String> set = ss.keySet();
        Iterator<String> iterator = set.iterator();

        Request.Builder builder = new Request.Builder();
        if (HttpMethod.POST.name().equals(method.name())) {
            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

            while (iterator.hasNext()) {

                String key = iterator.next();
                String value = ss.get(key);
                // POST and PUT skip entries whose value is null, while GET and DELETE add every
                // entry.
                if (value != null) {
                    formBuilder.add(key, ss.get(key));
                }
            }

            builder.url(url);
            builder.header("AppVersion", AppConstants.userAgent);
            builder.post(formBuilder.build());
            return attachAuthHeader(builder.build());

        } else if (HttpMethod.GET.name().equals(method.name())) {
            HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(url).newBuilder();
            while (iterator.hasNext()) {
                String key = iterator.next();
                httpUrlBuilder.addQueryParameter(key, ss.get(key));
            }

            builder.url(httpUrlBuilder.build());
            builder.header("AppVersion", AppConstants.userAgent);
            builder.get();
            return attachAuthHeader(builder.build());
        } else if (HttpMethod.DELETE.name().equals(method.name())) {
            HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(url).newBuilder();
            FormEncodingBuilder formBuilder = new FormEncodingBuilder();
            while (iterator.hasNext()) {
                String key = iterator.next();
                formBuilder.add(key, ss.get(key));
            }

            // The URL is rebuilt without adding any parameters, so for DELETE they travel only in
            // the body.
            builder.url(httpUrlBuilder.build());
            builder.header("AppVersion", AppConstants.userAgent);
            builder.delete(formBuilder.build());
            return attachAuthHeader(builder.build());
        } else if (HttpMethod.PUT.name().equals(method.name())) {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();

            while (iterator.hasNext()) {

                String key = iterator.next();
                String value = ss.get(key);
                if (value != null) {
                    formBuilder.add(key, ss.get(key));
                }
            }

            builder.url(url);
            builder.header("AppVersion", AppConstants.userAgent);
            builder.put(formBuilder.build());
            return attachAuthHeader(builder.build());

        }

        // Any other method yields a GET with an empty URL and without the AppVersion or
        // Authorization headers.
        builder.url("");
        builder.get();
        return builder.build();
    }

    public Request buildJsonRequest(JSONObject jsonData, String url) {
        return buildJsonRequestWithMethod(jsonData, HttpMethod.POST, url);
    }

    /**
     * Only POST, DELETE and PUT are accepted; GET or any other method throws
     * UnsupportedOperationException.
     */
    public Request buildJsonRequestWithMethod(JSONObject jsonData, HttpMethod method, String url) {
        MediaType MEDIA_TYPE_TEXT = MediaType.parse("application/json; charset=utf-8");
        String data = jsonData.toString();
        RequestBody body = RequestBody.create(MEDIA_TYPE_TEXT, data);
        Request.Builder builder = new Request.Builder();
        if (method == HttpMethod.POST) {
            builder.post(body);
        } else if (method == HttpMethod.DELETE) {
            builder.delete(body);
        } else if (method == HttpMethod.PUT) {
            builder.put(body);
        } else {
            throw new UnsupportedOperationException("createRequest() currently doesn't support method " + method);
        }
        builder.url(url);
        builder.header("AppVersion", AppConstants.userAgent);
        return attachAuthHeader(builder.build());
    }
}
