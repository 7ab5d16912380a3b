/*
 * Handles taps on a call history row and is bound to each row by the adapter. Audio and video taps
 * place a call only when privacy settings allow it, and otherwise show a short notice. Chat and
 * show taps go straight to the presenter.
 */
package com.cylevel.youchat.calls.ui.history;

import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.privacy.PrivacyProvider;
import com.cylevel.youchat.roster.manager.RosterHolder;

public class CallItemClickHandler {

    private CallHistoryPresenter presenter;

    CallItemClickHandler(CallHistoryPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Same rule as the row's availability check: contacts-only mode needs a roster contact that is
     * not blocked; otherwise the user only has to be not blocked.
     */
    private boolean isCallAllowed(String username) {
        boolean isCallAllowed = PrivacyProvider.provideComponent().isContactsOnly() ?
                RosterHolder.getRoster().getContact(username) != null
                        && !PrivacyProvider.provideComponent().isBlocked(username) :
                !PrivacyProvider.provideComponent().isBlocked(username);

        return isCallAllowed;
    }

    public void onAudioClick(CallHistoryItem item) {
        if (isCallAllowed(item.userId))
            this.presenter.placeCall(item.userId, false);
        else
            Toast.makeText(App.getAppContext(), "Privacy settings will limit call to work properly", Toast.LENGTH_SHORT).show();
    }

    public void onVideoClick(CallHistoryItem item) {
        if (isCallAllowed(item.userId))
            this.presenter.placeCall(item.userId, true);
        else
            Toast.makeText(App.getAppContext(), "Privacy settings will limit call to work properly", Toast.LENGTH_SHORT).show();
    }

    /**
     * openChat publishes on the presenter's LiveData, while showChat calls the view directly.
     */
    public void onChatClick(CallHistoryItem item) {
        this.presenter.openChat(item.userId);
    }

    public void onShowClick(CallHistoryItem item) {
        this.presenter.showChat(item.userId);
    }
}
