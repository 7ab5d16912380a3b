/*
 * Requests the user's referral link and code from the chat API and saves them to AppPreferences,
 * reporting through the inherited result LiveData and the return value. doInBackground first posts
 * null to clear any earlier value, then runs the request. Its callbacks fill a one-element array
 * and post a Result. The returned value is whatever the array holds when execute() returns.
 */
package com.cylevel.youchat.chat.usecase.messages;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.chat.usecase.AsyncUseCase;
import com.cylevel.youchat.domain.AsyncError;
import com.cylevel.youchat.domain.Result;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;

import java.util.Map;
import java.util.concurrent.Executor;

public class FetchReferralLinkTask extends AsyncUseCase<Result<Boolean>, Void> {

    private ChatApiService apiClient;

    public FetchReferralLinkTask(Executor executor, ChatApiService apiClient) {
        this.executor = executor;
        this.apiClient = apiClient;
    }

    @Override
    protected Result<Boolean> doInBackground(Void aVoid) {
        result.postValue(null);
        // A one-element array lets the anonymous callback assign a value the enclosing method can
        // read after the request.
        final Result<Boolean>[] results = new Result[]{null};
        ChatApiService.ReferralLinkRequest request = apiClient.new ReferralLinkRequest(new ResponseCallback<Map<String, String>>() {
            @Override
            public void onError(ApiError error) {
                results[0] = new Result<>(AsyncError.createNew(error.getCode(), error.getReason(), error.getMessageResourceId()));
                result.postValue(results[0]);
            }

            @Override
            public void onSuccess(Map<String, String> payload) {
                AppPreferences appPreferences = AppPreferences.getInstance();
                String referrerCode = payload.get("ref");
                String myReferrerLink = payload.get("link");
                // The link is checked and saved before the code: a payload with a link but no
                // "ref" still stores the link, then reports a malformed-response error.
                if (StringUtils.isEmpty(myReferrerLink)) {
                    onError(ApiError.newEmptyResponse());
                    return;
                }
                appPreferences.setReferrerLink(myReferrerLink);
                if (StringUtils.isEmpty(referrerCode)) {
                    onError(ApiError.newMalformed());
                    return;
                }
                appPreferences.setReferrerCode(referrerCode);
                results[0] = new Result<>(true);
                result.postValue(results[0]);
            }

        });
        request.execute();
        // Holds a Result only if a callback ran before execute() returned; otherwise this is null
        // and only the LiveData carries the outcome.
        return results[0];
    }
}
