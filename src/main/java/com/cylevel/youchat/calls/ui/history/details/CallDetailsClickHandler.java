/*
 * Handles the header's call and profile clicks by delegating to the presenter, and refuses the
 * call with a toast when privacy settings forbid it.
 */
package com.cylevel.youchat.calls.ui.history.details;

import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.privacy.PrivacyProvider;

public class CallDetailsClickHandler {

    private CallDetailsActions presenter;

    CallDetailsClickHandler(CallDetailsActions presenter) {
        this.presenter = presenter;
    }

    /**
     * Same rule as the fragment's check: with privacy enabled, the contact must be in the roster
     * and not blocked; otherwise it need only be not blocked.
     */
    private boolean isCallAllowed (String JID) {
        boolean isCallingAllowed =  (
                PrivacyProvider.provideComponent().isEnabled()
                        ? RosterHolder.getRoster().getContact(JID) != null
                        && !PrivacyProvider.provideComponent().isBlocked(JID)
                        : !PrivacyProvider.provideComponent().isBlocked(JID)
        );
        return isCallingAllowed;
    }

    public void onCallClicked() {
        // Checked at click time, so privacy changes made after the button was dimmed still take
        // effect.
        if (isCallAllowed(presenter.getContactAddress())) { presenter.startCall(); }
        else {
            Toast.makeText(App.getAppContext(), "Privacy settings will limit call to work properly", Toast.LENGTH_SHORT).show();
        }
    }

    public void onProfileClicked() {
        presenter.openProfile();
    }

}
