package com.cylevel.youchat.api.http;

import com.cylevel.youchat.AppConstants;
import com.cylevel.youchat.api.ApiError;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.tls.OkHostnameVerifier;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smackx.hoxt.packet.HttpMethod;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The one HTTP client of the app. The request classes dispatch through it, and it serves the
 * sticker catalogue and shop list calls, whose results reach an ApiCallback on the network thread.
 */
public class ApiClient {
    private static final String API_URL = "https://api.messenger.example";

    private static ApiClient instance;

    private final OkHttpClient client = new OkHttpClient();
    private final RequestFactory requestFactory = new RequestFactory();

    /**
     * Receives either the result (a JSONObject, a JSONArray or an InputStream, depending on the
     * call) with a null error, or a null result with the error.
     */
    public interface ApiCallback {
        void onResult(Object result, ApiError error);
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) instance = new ApiClient();
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Sends the request on OkHttp's dispatcher threads.
     */
    public void enqueueRaw(Request request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }

    /**
     * Sends the request on the calling thread; the callback has run when this returns.
     */
    public void executeAndNotify(Request request, Callback callback) {
        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            callback.onFailure(request, e);
            return;
        }
        try {
            callback.onResponse(response);
        } catch (IOException e) {
            callback.onFailure(request, e);
        }
    }

    /**
     * Checks a server chain with the platform's default trust manager, and its leaf certificate
     * against the host name.
     */
    public void verifyCertificates(String host, List<X509Certificate> chain) throws SSLPeerUnverifiedException {
        if (chain == null || chain.isEmpty()) {
            throw new SSLPeerUnverifiedException("No server certificates for " + host);
        }
        X509Certificate[] certificates = chain.toArray(new X509Certificate[chain.size()]);
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                }
            }
            if (trustManager == null) {
                throw new SSLPeerUnverifiedException("No default trust manager");
            }
            trustManager.checkServerTrusted(certificates, "UNKNOWN");
        } catch (GeneralSecurityException e) {
            SSLPeerUnverifiedException error = new SSLPeerUnverifiedException("Untrusted chain for " + host);
            error.initCause(e);
            throw error;
        }
        if (!OkHostnameVerifier.INSTANCE.verify(host, certificates[0])) {
            throw new SSLPeerUnverifiedException("Certificate does not match " + host);
        }
    }

    /**
     * Result: JSONArray of {id, name, url}.
     */
    public void getCategories(ApiCallback callback) {
        get(API_URL + "/v2/user/stickers/categories", new HashMap<String, String>(), callback);
    }

    /**
     * Result: JSONArray of collections, one page of them.
     */
    public void getCollectionsByCategory(String categoryId, String sort, int page, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("sort", sort);
        params.put("page", String.valueOf(page));
        get(API_URL + "/v2/user/stickers/categories/" + categoryId + "/collections", params, callback);
    }

    /**
     * Result: JSONObject of the collection with its stickers.
     */
    public void getCollectionStickers(String collectionId, ApiCallback callback) {
        get(API_URL + "/v2/user/stickers/collections/" + collectionId, new HashMap<String, String>(), callback);
    }

    /**
     * Result: JSONObject of the default collection with its stickers.
     */
    public void getDefaultCollectionInfo(ApiCallback callback) {
        get(API_URL + "/v2/user/stickers/default", new HashMap<String, String>(), callback);
    }

    /**
     * Result: JSONArray of {id} of the collections changed after since.
     */
    public void getUpdatedStickers(Date since, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("since", String.valueOf(since.getTime()));
        get(API_URL + "/v2/user/stickers/updated", params, callback);
    }

    /**
     * Result: JSONObject {url} of the sticker's image. A sticker known by its id alone is served
     * from the "all" collection, where StickerDownloader also files it.
     */
    public void getStickerUrl(String stickerId, ApiCallback callback) {
        JSONObject result = new JSONObject();
        try {
            result.put("url", API_URL + "/v2/user/stickers/image/all/" + stickerId);
        } catch (JSONException e) {
            callback.onResult(null, ApiError.newMalformed());
            return;
        }
        callback.onResult(result, null);
    }

    /**
     * Result: JSONObject {data: [{id, shop_name, url}]}.
     */
    public void getShopList(String memberId, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("memberId", memberId);
        get(API_URL + "/v2/user/shop/list", params, callback);
    }

    /**
     * Result: the InputStream of the body, which the callback must close.
     */
    public void downloadStream(String url, final ApiCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .header("AppVersion", AppConstants.userAgent)
                .get()
                .build();
        enqueueRaw(request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.onResult(null, ApiError.newIO(e));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    callback.onResult(response.body().byteStream(), null);
                } else {
                    response.body().close();
                    callback.onResult(null, ApiError.newMalformed());
                }
            }
        });
    }

    private void get(String url, Map<String, String> params, ApiCallback callback) {
        new CatalogueRequest(requestFactory.buildFormRequest(params, HttpMethod.GET, url), callback).execute();
    }

    /**
     * An authenticated GET whose reply may be a JSON object or array; the parsed value goes to the
     * callback as it is.
     */
    private static class CatalogueRequest extends TokenAuthRequest<Object> {
        private final ApiCallback callback;

        CatalogueRequest(Request request, final ApiCallback callback) {
            super(new ResponseCallback<Object>() {
                @Override
                public void onSuccess(Object response) {
                    callback.onResult(response, null);
                }

                @Override
                public void onError(ApiError error) {
                    callback.onResult(null, error);
                }
            });
            this.callback = callback;
            setCall(request);
        }

        @Override
        protected Object parseResponse(String payload) throws JSONException {
            return new JSONTokener(payload).nextValue();
        }

        @Override
        protected Object parseResponse(JSONObject json) {
            return json;
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            return false;
        }

        @Override
        protected void deliverError(ApiError error) {
            callback.onResult(null, error);
        }
    }
}
