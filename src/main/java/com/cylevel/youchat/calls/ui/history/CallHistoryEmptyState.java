/*
 * Observable empty-list flag; setEmpty stores it and notifies data binding of the change.
 */
package com.cylevel.youchat.calls.ui.history;

import android.databinding.BaseObservable;

public class CallHistoryEmptyState extends BaseObservable {
    public boolean empty = false;

    public void setEmpty(boolean empty) {
        this.empty = empty;

        notifyPropertyChanged(14);
    }
}
