/*
 * Binds a call-log message and its call-back button. Binding works out the peer as whichever of
 * sender and recipient is not the local user. A tap on the button checks, in order, for an active
 * group call, privacy rules, network state and existing call sessions. Only when all of these pass
 * does it open a new outgoing call screen with a fresh random call id; any failed check shows a
 * toast instead.
 */
package com.cylevel.youchat.chat.messages;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.call.CallSignaling.PeerInfo;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.data.chat.CallMessage;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.privacy.PrivacyProvider;
import com.cylevel.youchat.roster.RosterContact;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.NetworkUtil;

import java.util.UUID;

public class CallButtonViewHolder extends BaseMessageBinder<CallMessage> {

    private MessageAdapter.CallViewHolder binding;
    /**
     * Other party of the bound call; set in bind and read by canCall and by the call-back click.
     */
    private String peerName;

    CallButtonViewHolder(MessageAdapter.CallViewHolder binding) {
        super(binding);
        this.binding = binding;
        this.binding.setBinder(this);
    }

    private boolean isGroupCallActive() {
        return GroupCallProvider.getCallService().getCall() != null;
    }

    /**
     * The flag named allowNonContactCalls holds isCallsRestrictedToContacts: when it is true, a
     * peer missing from the roster fails as well as a blocked one; otherwise only blocking fails.
     */
    private boolean canCall() {
        boolean allowNonContactCalls = PrivacyProvider.provideComponent().isCallsRestrictedToContacts();
        RosterContact contact = RosterHolder.getRoster().getContact(peerName);

        boolean error;
        if (allowNonContactCalls) {
            error = contact == null || PrivacyProvider.provideComponent().isBlocked(peerName);
        } else {
            error = PrivacyProvider.provideComponent().isBlocked(peerName);
        }

        return !error;
    }

    /**
     * Only for incoming entries: if a CallSession is still registered under this message's id, it
     * is joined with the fragment's getContext().
     */
    @Override
    public void onItemClicked(Fragment fragment, ChatMessage messageItem, boolean isMine) {
        super.onItemClicked(fragment, messageItem, isMine);
        if (!isMine) {
            CallSession session = CallSession.getSession(String.valueOf(messageItem.getId()));
            if (session != null)
                session.joinFromNotification(fragment.getContext());
        }
    }

    @Override
    public void bind(CallMessage messageItem, boolean isMine) {
        super.bind(messageItem, isMine);
        peerName = messageItem.getSender().equals(AppPreferences.getInstance().getUserKey())?
                messageItem.getRecipient(): messageItem.getSender();
        binding.callIcon.setBackgroundResource(messageItem.getIconResId());
        binding.messageText.setText(messageItem.describe(binding.messageText.getContext()));
        binding.callBackButton.setOnClickListener(v -> {
            Toast toast;
            if (isGroupCallActive()) {
                toast = Toast.makeText(v.getContext(), R.string.group_call_p2p_call_busy,
                        Toast.LENGTH_SHORT);
            } else {
                // The privacy toast is shown and the handler returns here, unlike the other
                // messages, which fall through to the shared show at the end.
                if (!canCall()) {
                    toast = Toast.makeText(v.getContext(),
                            "Privacy settings will limit call to work properly", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                if (!NetworkUtil.isNetworkConnected()) {
                    toast = Toast.makeText(v.getContext(), R.string.message_internet_connection_offline,
                            Toast.LENGTH_LONG);
                } else {
                    // A new UUID is made on each tap, so every tap that passes the checks starts a
                    // session under its own id.
                    String callId = UUID.randomUUID().toString();
                    if (CallSession.hasActiveSessions()) {
                        toast = Toast.makeText(v.getContext(), R.string.call_busy_message, Toast.LENGTH_LONG);
                    } else {
                        PeerInfo info = new PeerInfo(peerName, callId, true, false);
                        // The button's context is cast to Activity, so this holder must be
                        // inflated with an activity context.
                        CallSession.getOrCreate(info).openCallScreen((Activity) v.getContext());
                        return;
                    }
                }
            }

            toast.show();
        });
    }

    /**
     * Only toggles the button; the listener set in bind stays attached and runs again once the
     * button is re-enabled.
     */
    public void setCallEnabled(boolean isEnabled) {
        binding.callBackButton.setEnabled(isEnabled);
    }

    @Override
    public View getContentView() {
        return binding.itemView;
    }
}
