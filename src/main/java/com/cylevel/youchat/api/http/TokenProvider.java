/*
 * Supplies access tokens to authenticated requests; fetchToken reports a token or an ApiError
 * through the callback.
 */
package com.cylevel.youchat.api.http;

public interface TokenProvider {

    void fetchToken(ResponseCallback<String> callback);
}
