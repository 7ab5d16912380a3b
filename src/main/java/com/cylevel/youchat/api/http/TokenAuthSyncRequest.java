/*
 * Blocking token-authenticated request: dispatch uses ApiClient.executeAndNotify.
 * AuthenticatedRequest.execute checks for this class, so token refreshes run on the calling thread
 * instead of being posted.
 */
package com.cylevel.youchat.api.http;

import com.cylevel.youchat.ServiceLocator;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;

public abstract class TokenAuthSyncRequest<RESP_TYPE> extends
        AuthenticatedRequest<RESP_TYPE> {

    public TokenAuthSyncRequest(ResponseCallback<RESP_TYPE> cb) {
        super(cb, ServiceLocator.createRequester());
    }

    @Override
    void dispatch(Request call, Callback responseCallback) {
        ApiClient.getInstance().executeAndNotify(call, responseCallback);
    }
}
