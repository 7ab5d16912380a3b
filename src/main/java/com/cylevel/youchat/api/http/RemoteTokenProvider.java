/*
 * Gets an access token by sending an AuthRequest, made from the held username and password,
 * through an AccountRequests instance. On success it stores the token with
 * RequestFactory.setAccessToken before passing it to the caller's callback. A 401 with
 * "requestForbidden" first flags login-on-another-device in preferences and logs the session out,
 * then the error is forwarded.
 */
package com.cylevel.youchat.api.http;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.callback.SessionReset;
import com.cylevel.youchat.util.AppPreferences;

import org.json.JSONException;

public class RemoteTokenProvider implements TokenProvider {

    private String username;
    private String password;

    private AccountRequests requestFactory;

    public RemoteTokenProvider(String username, String password,
            AccountRequests requestFactory) {
        this.username = username;
        this.password = password;
        this.requestFactory = requestFactory;
    }

    @Override
    public void fetchToken(final ResponseCallback<String> callback) {

        // Missing credentials fail at once as an invalid request, without any network call; a null
        // callback silences the failure.
        if (username == null || password == null) {
            if (callback != null) {
                callback.onError(ApiError.newInvalidRequest());
            }
            return;
        }

        // AuthRequest is an inner class, so it is created on the requestFactory instance and bound
        // to it.
        requestFactory.new AuthRequest(username, password,
                new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String token) {
                        // The token is stored before the caller is told, so it is already in place
                        // when the caller reacts to success.
                        RequestFactory.setAccessToken(token);
                        try {
                            if (callback != null) {
                                callback.onSuccess(token);
                            }
                        } catch (JSONException e) {
                            // The exception can only come from callback.onSuccess here, so
                            // callback is non-null on this path.
                            callback.onError(ApiError.newMalformed());
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (error.getCode() == 401
                                && "requestForbidden".equals(error.getReason())) {
                            // The flag is set before logout, so it is already in preferences when
                            // the session reset runs.
                            AppPreferences.getInstance().setLoginAnotherDevice(true);
                            SessionReset.logout();
                        }

                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                }).execute();
    }
}
