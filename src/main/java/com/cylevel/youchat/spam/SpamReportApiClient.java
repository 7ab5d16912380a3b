/*
 * Sends spam reports through ChatApiService report requests and passes each outcome to the
 * listener given at construction. A chat report sends only the conversation id, and a user report
 * only the user id and message, with the other fields null.
 */
package com.cylevel.youchat.spam;

import android.util.Log;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.api.http.ResponseCallback;

import org.json.JSONException;

public class SpamReportApiClient implements SpamReportApi {

    private ReportResultListener listener;

    public SpamReportApiClient(ReportResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void reportChat(String conversationId) {
        final ChatApiService service = new ChatApiService();
        try {
            service.new ReportRequest(conversationId, null, null,
                    new ResponseCallback<Void>() {
                        @Override
                        public void onError(ApiError error) {
                            // Every API error maps to this same string resource, so the listener
                            // cannot tell kinds of error apart.
                            listener.onError(R.string.error_malformed_response);
                        }

                        @Override
                        public void onSuccess(Void response) {
                            // Success always reports code 0.
                            listener.onSuccess(0);
                        }
                    })
                    .execute();
        } catch (JSONException e) {
            // If building the request throws JSONException, nothing is sent and the listener is
            // never called, so the caller gets no outcome.
            Log.e("SPAM_REPORT_API", "Failed to report chat. ", e);
        }
    }

    @Override
    public void reportUser(String userId, String message) {
        final ChatApiService service = new ChatApiService();
        try {
            service.new ReportRequest(null, userId, message,
                    new ResponseCallback<Void>() {
                        @Override
                        public void onError(ApiError error) {
                            listener.onError(R.string.error_malformed_response);
                        }

                        @Override
                        public void onSuccess(Void response) {
                            listener.onSuccess(0);
                        }
                    })
                    .execute();
        } catch (JSONException e) {
            // As with chat reports, the listener gets no call when the request cannot be built.
            Log.e("SPAM_REPORT_API", "Failed to report user. ", e);
        }
    }
}
