/*
 * Base for requests that send an Authorization header and can recover a token before or during a
 * call. execute inspects the header: when it ends with the bare auth scheme, it asks the
 * TokenProvider for a token, rebuilds the header with RequestFactory.replaceAuthHeader and runs
 * execute again. Otherwise the subclass's dispatch sends the request. A successful body goes
 * through parseResponse to the ResponseCallback, while an error response goes to handleError,
 * which may start the same refresh or map the reason to an ApiError for deliverError. setCall must
 * be called before execute.
 */
package com.cylevel.youchat.api.http;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AuthenticatedRequest<RESP_TYPE> extends
        ResponseParser<RESP_TYPE> {
    private ResponseCallback<RESP_TYPE> callback;
    private TokenProvider tokenProvider;
    /**
     * The request to send; it is set by setCall and replaced with a rebuilt copy after each
     * successful token fetch.
     */
    private Request call;

    AuthenticatedRequest(ResponseCallback<RESP_TYPE> cb,
            TokenProvider tokenProvider) {
        this.callback = cb;
        this.tokenProvider = tokenProvider;
    }

    protected abstract void deliverError(ApiError error);

    /**
     * Without a provider, no token can be obtained, so the request fails as invalid instead of
     * being sent with an empty header.
     */
    private void refreshToken() {
        if (tokenProvider == null) {
            deliverError(ApiError.newInvalidRequest());
            return;
        }

        tokenProvider.fetchToken(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String token) {
                // The token argument is unused here; replaceAuthHeader is given only the old
                // request.
                call = RequestFactory.replaceAuthHeader(call);
                // The whole execute runs again, so the rebuilt header is checked once more before
                // dispatch.
                AuthenticatedRequest.this.execute();
            }

            @Override
            public void onError(ApiError error) {
                deliverError(error);
            }
        });
    }

    protected RESP_TYPE parseResponse(String payload) throws JSONException {
        return parseResponse(new JSONObject(payload));
    }

    public void execute() {
        if (call == null) {
            deliverError(ApiError.newInvalidRequest());
            return;
        }

        String header = call.header("Authorization");
        // A request with no Authorization header at all skips the refresh check and is dispatched
        // as is.
        if (header != null) {
            // No token in the header yet: fetch one first
            if (header.endsWith(RequestFactory.authScheme)) {
                // Only sync requests refresh on the current thread
                if (!(this instanceof TokenAuthSyncRequest)) {
                    // Async requests hand the refresh to the primary handler and return; sending
                    // then resumes from the token callback.
                    App.getPrimaryHandler()
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshToken();
                                }
                            });

                    return;
                } else {
                    refreshToken();
                    return;
                }
            }
        }

        dispatch(call, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                deliverError(ApiError.newIO(e));
            }

            @Override
            public void onResponse(Response response) {
                String payload = null;
                try {
                    // The body can be read only once, so it is read before the status is checked;
                    // a read failure becomes an IO error.
                    payload = response.body().string();
                } catch (IOException e) {
                    deliverError(ApiError.newIO(e));
                    return;
                }

                if (response.isSuccessful()) {
                    RESP_TYPE r = null;
                    try {
                        // If the callback is null, the parsed result is dropped and the request
                        // still counts as a success.
                        r = parseResponse(payload);
                        if (callback != null) {
                            callback.onSuccess(r);
                        }
                    } catch (JSONException e) {
                        // JSON parsing error
                        deliverError(ApiError.newMalformed());
                    }
                } else {
                    // Handle error
                    handleError(payload, response.code());
                }
            }
        });
    }

    protected void setCall(Request c) {
        this.call = c;
    }

    abstract void dispatch(Request call, Callback responseCallback);

    /**
     * The error body must look like {"error":{"reason":...}}. If it does not, only the status code
     * is left: a 503 with an empty body becomes service-unavailable, and every other code becomes
     * malformed.
     */
    void handleError(String payload, int code) {
        String reason;

        try {
            JSONObject err = parseErrorObject(payload);

            reason = err.getString("reason"); // Reason for the error
        } catch (JSONException e) {
            // Handle the HTTP status codes that can be contentless.
            ApiError error;
            switch (code) {
                case 503:
                    error = ApiError.newServiceUnavailable();
                    break;

                default:
                    error = ApiError.newMalformed();
                    break;
            }

            deliverError(error);
            return;
        }

        ApiError error;
        // The cases fall through. A 401 whose reason is not "invalidToken" is still checked for
        // "tokenExpired" and then for the 500 reasons. For example, 401 with "tokenExpired"
        // refreshes the token, and 403 with "dbError" is delivered with code 500.
        switch (code) {
            case 401:
                if ("invalidToken".equals(reason)) {
                    refreshToken();
                    return;
                }
            case 403:
                if ("tokenExpired".equals(reason)) {
                    refreshToken();
                    return;
                }
            case 500:
                if ("dbError".equals(reason)) {
                    error = new ApiError(500, reason,
                            R.string.error_internal_server);
                    deliverError(error);
                    return;
                }
                if ("rpcError".equals(reason)) {
                    error = new ApiError(500, reason,
                            R.string.error_internal_server);
                    deliverError(error);
                    return;
                }

                if ("serverError".equals(reason)) {
                    error = new ApiError(500, reason,
                            R.string.error_internal_server);
                    deliverError(error);
                    return;
                }
        }

        // For any other code or reason, the subclass decides: a handled error is delivered as
        // built, and an unhandled one is reported as malformed.
        error = new ApiError(code, reason);
        boolean handled = handleApiError(error);
        if (handled) {
            deliverError(error);
        } else {
            deliverError(ApiError.newMalformed());
        }
    }

    protected abstract boolean handleApiError(ApiError error);

    protected ResponseCallback<RESP_TYPE> getCallback() {
        return callback;
    }

    /**
     * A payload without an "error" object throws JSONException, which handleError treats as a
     * contentless response.
     */
    protected JSONObject parseErrorObject(String payload) throws JSONException {
        return (new JSONObject(payload)).getJSONObject("error");
    }
}
