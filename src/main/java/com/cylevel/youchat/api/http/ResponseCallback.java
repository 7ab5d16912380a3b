/*
 * Callback pair receiving either a request's parsed result or its ApiError.
 */
package com.cylevel.youchat.api.http;

import com.cylevel.youchat.api.ApiError;

public interface ResponseCallback<RESPONSE_TYPE> {
    void onSuccess(RESPONSE_TYPE response) throws org.json.JSONException;
    void onError(ApiError error);
}
