/*
 * Asynchronous token-authenticated request: the provider comes from ServiceLocator.createRequester
 * and dispatch enqueues through ApiClient.enqueueRaw. Because it is not the sync subclass, token
 * refreshes are posted to the primary handler.
 */
package com.cylevel.youchat.api.http;

import com.cylevel.youchat.ServiceLocator;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;

public abstract class TokenAuthRequest<RESP_TYPE> extends
        AuthenticatedRequest<RESP_TYPE> {
    protected TokenAuthRequest(ResponseCallback<RESP_TYPE> cb) {
        super(cb, ServiceLocator.createRequester());
    }

    @Override
    void dispatch(Request call, Callback responseCallback) {
        ApiClient.getInstance().enqueueRaw(call, responseCallback);
    }
}
