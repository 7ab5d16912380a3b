/*
 * Connects the referral use case's LiveData to a plain ResultCallback. The first non-null Result
 * detaches this observer and posts CallbackSuccess or CallbackFailure to the main thread; both
 * read this observer's callback field.
 */
package com.cylevel.youchat.chat.add_contact;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;

import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.domain.Result;
import com.cylevel.youchat.util.ThreadUtils;

/** an observer object that wraps a given result callback */
class InviteLookupObserver implements Observer<Result<Boolean>> {

    final LiveData data;
    final ResultCallback callback;

    InviteLookupObserver(InviteActivity activity, LiveData data, ResultCallback callback) {
        this.data = data;
        this.callback = callback;
    }

    @Override public void onChanged(Result<Boolean> result) {
        // Null values are skipped, and the observer stays subscribed for a real result.
        if (result == null) {
            return;
        }
        // avoid getting the result again
        data.removeObserver(this);
        ThreadUtils.runOnMainThread(result.isSuccess() ?
                new CallbackSuccess(this) : new CallbackFailure(this));
    }
}
