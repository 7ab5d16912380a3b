/*
 * The screen side the presenter talks to: whether it is still active, and showing built history
 * items.
 */
package com.cylevel.youchat.calls.ui.history.details;

import com.cylevel.youchat.callback2.Callback;

import java.util.List;

interface CallDetailsView extends Callback<CallDetailsActions> {

    boolean isViewActive();

    void showCallHistory(List<CallHistoryItem> items);
}
