package com.cylevel.youchat.chat.fragment;

import android.arch.lifecycle.Observer;
import android.support.design.widget.Snackbar;
import android.widget.Switch;

import com.cylevel.youchat.callback.ApiResult;

/**
 * Handles one friend-confirmation request result and ignores null. On failure with getView() present, it
 * shows the error reason and unchecks the toggle.
 */
class FriendConfirmationObserver implements Observer<ApiResult<Boolean>> {
    final MeSettingsFragment fragment;
    final Switch toggle;

    FriendConfirmationObserver(MeSettingsFragment fragment, Switch toggle) {
        this.fragment = fragment;
        this.toggle = toggle;
    }

    @Override
    public void onChanged(ApiResult<Boolean> result) {
        if (result == null) return;

        if (!result.isSuccess() && fragment.getView() != null) {
            Snackbar.make(fragment.getView(), result.getError().getReason(), Snackbar.LENGTH_SHORT).show();
            toggle.setChecked(false);
        }
    }
}
