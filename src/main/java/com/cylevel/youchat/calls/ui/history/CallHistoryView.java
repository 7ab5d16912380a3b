/*
 * Callbacks the presenter uses to drive the call history screen; accept, inherited from Callback,
 * hands over the presenter.
 */
package com.cylevel.youchat.calls.ui.history;

import com.cylevel.youchat.callback2.Callback;

import java.util.List;

interface CallHistoryView extends Callback<CallHistoryPresenter> {
    void showHistory(List<CallHistoryItem> history);

    void showChat(String userId);

    void placeCall(String userId, boolean video);

    boolean isActive();
}
