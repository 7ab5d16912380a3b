/*
 * Runs one prepared OkHttp request synchronously and turns its outcome into an ApiResult: a
 * successful body goes to the subclass's parseResponse, a failed one is parsed for the server's
 * error reason, and I/O failures become an I/O error. Before sending, and again when the server
 * reports an expired token, it logs in through AccountAuthApi, swaps the Authorization header for
 * the token RequestFactory now holds, and runs the call again. Subclasses supply parseResponse and
 * handleError; handleError decides whether an unrecognised reason is kept or replaced by a generic
 * malformed error.
 */
package com.cylevel.youchat.api.http;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.callback.SessionReset;
import com.cylevel.youchat.util.AppPreferences;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import android.arch.core.util.Function;

public abstract class ApiRequest<T> {
    /**
     * Not final because refreshAndRetry replaces it with a copy carrying the new Authorization
     * header.
     */
    private Request request;
    /**
     * Invoked only from refreshAndRetry, when logging in again fails with 401 "requestForbidden".
     */
    private Function<Void, Void> tokenExpiredCallback = new Function<Void, Void>() {
        @Override
        public Void apply(Void input) {
            // Same as RemoteTokenProvider: the account is in use on another device.
            AppPreferences.getInstance().setLoginAnotherDevice(true);
            SessionReset.logout();
            return null;
        }
    };

    protected ApiRequest(Request request) {
        this.request = request;
    }

    protected abstract ApiResult<T> parseResponse(JSONObject json) throws JSONException;

    protected abstract boolean handleError(ApiError error);

    protected OkHttpClient client() {
        return ApiClient.getInstance().getClient();
    }

    private JSONObject extractError(String responseString) throws JSONException {
        JSONObject root = new JSONObject(responseString);
        return root.getJSONObject("error");
    }

    /**
     * Expects a body shaped like {"error":{"reason":...}}; when it can't be read, the status code
     * alone picks a preset error: 503 gives service-unavailable and everything else gives
     * malformed.
     */
    private ApiResult<T> parseError(String responseString, int statusCode) {

        String reason;

        try {
            reason = extractError(responseString).getString("reason");

        } catch (JSONException ex) {
            // try to use preset error when response is malformed
            switch (statusCode) {
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    return new ApiResult<>(ApiError.newServiceUnavailable());
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    return new ApiResult<>(ApiError.newMalformed());
                default:
                    return new ApiResult<>(ApiError.newMalformed());
            }
        }

        // The cases have no breaks: a 401 with an unmatched reason falls into the 403 checks and
        // then the 500 checks, so for example a 401 "tokenExpired" also triggers a refresh.
        switch (statusCode) {
            case 401:
                if ("invalidToken".equals(reason)) {
                    return new ApiResult<>(new ApiError(statusCode, reason));
                } else if ("requestAllowedOnlyForOwner".equals(reason)) {
                    return new ApiResult<>(new ApiError(statusCode, reason));
                }

            case 403:
                if ("tokenExpired".equals(reason)) {
                    return refreshAndRetry();
                } else if ("alreadyMemberOfMuc".equals(reason)) {
                    return new ApiResult<>(new ApiError(statusCode, reason));
                }

            case 500:
                if ("dbError".equals(reason)) {
                    return new ApiResult<>(new ApiError(HttpURLConnection.HTTP_INTERNAL_ERROR, reason, R.string.error_internal_server));
                } else if ("rpcError".equals(reason)) {
                    return new ApiResult<>(new ApiError(HttpURLConnection.HTTP_INTERNAL_ERROR, reason, R.string.error_internal_server));
                } else if ("serverError".equals(reason)) {
                    return new ApiResult<>(new ApiError(HttpURLConnection.HTTP_INTERNAL_ERROR, reason, R.string.error_internal_server));
                }
        }

        // Reasons not caught above go to the subclass; if it declines, a generic malformed error
        // replaces the server's reason.
        ApiError e = new ApiError(statusCode, reason);
        if (handleError(e)) {
            return new ApiResult<>(e);
        } else {
            return new ApiResult<>(ApiError.newMalformed());
        }
    }

    /**
     * True when an Authorization header is present and ends with the scheme word itself, meaning
     * no token follows it, so execute logs in before sending.
     */
    private boolean isAuthMissing() {
        String retrivedToken = request.header("Authorization");
        return retrivedToken != null && retrivedToken.endsWith(RequestFactory.authScheme);
    }

    public ApiResult<T> execute() {
        try {
            if (isAuthMissing()) {
                return refreshAndRetry();
            }
            Response response = client().newCall(request).execute();
            // The body is read before the status check so that failed responses can still be
            // parsed for their error reason.
            String responseString = response.body().string();
            if (!response.isSuccessful()) {
                return parseError(responseString, response.code());
            }

            try {
                // A successful response whose body isn't valid JSON, or lacks what parseResponse
                // needs, yields a malformed error rather than an exception.
                return parseResponse(new JSONObject(responseString));
            } catch (JSONException e) {
                return new ApiResult<>(ApiError.newMalformed());
            }
        } catch (IOException e) {
            return new ApiResult<>(ApiError.newIO(e));
        }
    }

    /**
     * Logs in again and, on success, resends the request with the refreshed header; a failed
     * login's result is returned as this request's result.
     */
    protected ApiResult<T> refreshAndRetry() {
        ApiResult loginResult = AccountAuthApi.login().execute();
        if (!loginResult.isSuccess()) {
            int statusCode = loginResult.getError().getCode();
            String reason = loginResult.getError().getReason();

            // Both branches return the login failure; only 401 "requestForbidden" additionally
            // marks the session as used elsewhere and logs out.
            switch (statusCode) {
                case 401:
                    if ("requestForbidden".equals(reason)) {
                        tokenExpiredCallback.apply(null);
                        return loginResult;
                    }
                    // fall through
                default:
                    return loginResult;
            }
        }

        // Takes whatever token RequestFactory holds now; because execute re-checks the header, a
        // token that is still empty leads to another login attempt.
        request = RequestFactory.replaceAuthHeader(request);
        return execute();
    }
}
