/*
 * Async unauthenticated request that sends its call through ApiClient.enqueueRaw, with all
 * response handling left to BaseApiRequest.
 */
package com.cylevel.youchat.api.http;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;

abstract class UnauthenticatedRequest<RESP_TYPE> extends BaseApiRequest<RESP_TYPE> {

    UnauthenticatedRequest(ResponseCallback<RESP_TYPE> cb) {
        super(cb);
    }

    @Override
    void dispatch(Request call, Callback responseCallback) {
        ApiClient.getInstance().enqueueRaw(call, responseCallback);
    }
}
