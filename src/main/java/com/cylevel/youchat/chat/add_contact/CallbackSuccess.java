package com.cylevel.youchat.chat.add_contact;

import com.cylevel.youchat.util.AppPreferences;

/** a runnable task to execute a given screen's callback */
class CallbackSuccess implements Runnable {

    final InviteLookupObserver observer;

    CallbackSuccess(InviteLookupObserver observer) {
        this.observer = observer;
    }

    @Override public void run() {
        // The link is read from preferences, because the result carries only a success flag.
        observer.callback.onResult(AppPreferences.getInstance().getReferrerLink());
    }
}
