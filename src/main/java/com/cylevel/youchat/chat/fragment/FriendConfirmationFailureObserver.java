package com.cylevel.youchat.chat.fragment;

import android.arch.lifecycle.Observer;
import android.support.design.widget.Snackbar;
import android.widget.Switch;

import com.cylevel.youchat.callback.ApiResult;

/**
 * Failure handling bound to MeFragment. A failed result unchecks the toggle even when getView() is null
 * and no snackbar can be shown.
 */
class FriendConfirmationFailureObserver implements Observer<ApiResult<Boolean>> {
    final MeFragment host;
    final Switch toggle;

    FriendConfirmationFailureObserver(MeFragment host, Switch toggle) {
        this.host = host;
        this.toggle = toggle;
    }

    @Override
    public void onChanged(ApiResult<Boolean> result) {
        if (result == null) return;

        if (!result.isSuccess()) {
            if (host.getView() != null) {
                Snackbar.make(host.getView(), result.getError().getReason(), Snackbar.LENGTH_SHORT).show();
            }
            toggle.setChecked(false);
        }
    }
}
