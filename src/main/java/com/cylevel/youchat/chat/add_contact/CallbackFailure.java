/*
 * Handles a failed referral lookup by showing a generic error toast and then passing an empty
 * string to the observer's callback, which the invite buttons ignore.
 */
package com.cylevel.youchat.chat.add_contact;

import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;

/** a runnable task to execute a given screen's callback */
class CallbackFailure implements Runnable {

    final InviteLookupObserver observer;

    CallbackFailure(InviteLookupObserver observer) {
        this.observer = observer;
    }

    @Override public void run() {
        Toast.makeText(App.getAppContext(), R.string.error_generic, Toast.LENGTH_SHORT).show();
        observer.callback.onResult("");
    }
}
