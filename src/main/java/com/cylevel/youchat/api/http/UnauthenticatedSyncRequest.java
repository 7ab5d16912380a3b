/*
 * Unauthenticated request that sends its call through ApiClient.executeAndNotify, with all
 * response handling left to BaseApiRequest.
 */
package com.cylevel.youchat.api.http;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;

abstract class UnauthenticatedSyncRequest<RESP_TYPE> extends BaseApiRequest<RESP_TYPE> {

    UnauthenticatedSyncRequest(ResponseCallback<RESP_TYPE> cb) {
        super(cb);
    }

    @Override
    void dispatch(Request call, Callback responseCallback) {
        ApiClient.getInstance().executeAndNotify(call, responseCallback);
    }
}
