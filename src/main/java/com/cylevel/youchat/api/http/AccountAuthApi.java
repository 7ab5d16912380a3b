/*
 * Builds a signed POST to the account auth endpoint from the member id and access token held in
 * AppPreferences, and wraps it in an ApiRequest whose parser stores the returned "token" through
 * RequestFactory.setAccessToken. The only error reason handled is "requestForbidden", which gets
 * its own message resource. Any other reason is left to the caller. No refresh is attempted:
 * refreshAndRetry returns an invalid-request error.
 */
package com.cylevel.youchat.api.http;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.util.AppPreferences;
import com.squareup.okhttp.Request;

import java.util.HashMap;

import org.jivesoftware.smackx.hoxt.packet.HttpMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAuthApi {
    /**
     * One signer instance is shared by every login request.
     */
    private static RequestSigner client = new RequestSigner();

    public static ApiRequest<Void> login(){
        AppPreferences prefs = AppPreferences.getInstance();

        String memberId = prefs.getMemberId();
        String accessToken = prefs.getAccessToken();

        HashMap<String, String> params = new HashMap<>();
        params.put("memberId", memberId);
        params.put("accessToken", accessToken);

        // Both params go through the signer together, so a null member id or token from
        // preferences is passed on as a null map value.
        Request request = client.buildSignedRequest(params, HttpMethod.POST, "https://api.backend.example/v2/api/account/auth");

        return new ApiRequest<Void>(request) {
            @Override
            protected ApiResult<Void> parseResponse(JSONObject json) throws JSONException {
                // The token is required; a missing "token" key throws JSONException from
                // getString.
                String access_token = json.getString("token");
                RequestFactory.setAccessToken(access_token);
                // The request has no payload (Void), so success carries only null.
                return new ApiResult<>(null);
            }

            @Override
            protected boolean handleError(ApiError error) {
                switch (error.getReason()) {
                    case "requestForbidden":
                        error.setMessageResourceId(R.string.error_invalid_request);
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            protected ApiResult<Void> refreshAndRetry() {

                // Login is itself the authentication step, so refreshing a token to retry it is
                // meaningless and ends as an invalid request.
                return new ApiResult<>(ApiError.newInvalidRequest());
            }
        };
    }
}
