/*
 * Downloads a URL to a local file through a Volley queue backed by OkHttp and reports the outcome
 * to a Listener under the caller's key. On Volley's worker thread, parseNetworkResponse writes the
 * body to the path when the status is 200 or 304 and wraps the key and a success flag in a
 * DownloadResult. deliverResponse then calls onSuccess, or onFailure with code 0. On a network
 * error the listener gets onFailure with the HTTP status, or 0 when no response arrived.
 */
package com.cylevel.youchat.util.download;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.cylevel.youchat.App;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileDownloader {

    private final RequestQueue requestQueue;
    private ArrayList<String> pendingUrls = new ArrayList<>();

    /**
     * Each callback gets the key passed to download, because that key is the request tag that
     * parseNetworkResponse reads back.
     */
    public interface Listener {
        void onStart(String id);
        void onFailure(String id, int errorCode);
        void onSuccess(String id);
    }

    public FileDownloader() {
        // Volley.newRequestQueue starts the queue's dispatcher threads, so each FileDownloader
        // owns its own queue and threads.
        requestQueue = Volley.newRequestQueue(App.getAppContext(), new OkHttpStack());
    }

    /**
     * path is opened with FileOutputStream, which creates the file or truncates an existing one,
     * so its directory must already exist and be writable.
     */
    public void download (final String key, final String url, final String path, final Listener listener) {

        Request<DownloadResult> request = new Request<DownloadResult>(Request.Method.GET, url,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        listener.onStart(key);
                        // networkResponse is null for errors with no HTTP reply, such as a timeout
                        // or no connection, which is why the code is 0 then.
                        NetworkResponse networkResponse = volleyError.networkResponse;
                        if (networkResponse != null) {
                            listener.onFailure(key, networkResponse.statusCode);
                        } else {
                            listener.onFailure(key, 0);
                        }
                        pendingUrls.remove(url);
                    }
                }
        ) {
            @Override
            protected Response<DownloadResult> parseNetworkResponse(NetworkResponse response) {
                // Only 200 and 304 write the file; another 2xx status such as 206 skips the write
                // and ends in a failed result.
                if (response.statusCode == 200 || response.statusCode == 304) {
                    BufferedOutputStream stream = null;
                    try {
                        // Opened once per response; any earlier content at path is replaced.
                        stream = new BufferedOutputStream(new FileOutputStream(path));
                        stream.write(response.data);
                        stream.flush();
                        stream.close();
                        // already closed, nothing left for the cleanup below
                        stream = null;
                        // Carries the key from getTag() and the parsed cache headers, so Volley
                        // can cache the body under its usual rules.
                        return Response.success(new DownloadResult(getTag().toString(), true), HttpHeaderParser.parseCacheHeaders(response));
                    } catch (IOException e) {
                        // falls through to the failed result
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException ignored) { }
                        }
                    }
                }
                // A failed write or an unexpected status still returns Response.success with no
                // cache entry, so it reaches deliverResponse rather than the error listener, and
                // the listener gets onFailure with code 0.
                return Response.success(new DownloadResult(getTag().toString(), false), null);
            }

            @Override
            protected void deliverResponse(DownloadResult aBoolean) {
                if (aBoolean.success) {
                    // aBoolean.path holds the request key taken from getTag(), not the file path.
                    listener.onSuccess(aBoolean.path);
                } else {
                    listener.onFailure(aBoolean.path, 0);
                }
                pendingUrls.remove(url);
            }
        };
        // Has to be set before add: parseNetworkResponse calls getTag().toString(), which would
        // throw on a null tag.
        request.setTag(key);
        requestQueue.add(request);
    }

    /**
     * An inner, non-static class, so it needs a FileDownloader instance, as the constructor above
     * supplies; HurlStack's connections are opened through OkHttp's URL factory.
     */
    public class OkHttpStack extends HurlStack {
        private final OkUrlFactory client;

        public OkHttpStack() {
            this(new OkHttpClient());
        }

        public OkHttpStack(OkHttpClient client) {
            if (client == null) throw new NullPointerException("Client must not be null.");
            this.client = new OkUrlFactory(client);
        }

        @Override protected HttpURLConnection createConnection(URL url) {
            return client.open(url);
        }
    }
}
