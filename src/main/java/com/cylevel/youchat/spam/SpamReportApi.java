/*
 * Sends spam reports about a user or a chat; the outcome arrives as a code through
 * ReportResultListener.
 */
package com.cylevel.youchat.spam;

public interface SpamReportApi {

    void reportUser(String userId, String message);

    void reportChat(String conversationId);

    interface ReportResultListener {

        void onError(int errorCode);

        void onSuccess(int successCode);
    }
}
