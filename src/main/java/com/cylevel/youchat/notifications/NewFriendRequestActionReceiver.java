/*
 * Turns the Accept and Ignore buttons on a friend-request notification into friend-request calls.
 * The two static factories build explicit intents aimed at this receiver, each carrying an action
 * string and the member id as an extra. onReceive drops intents that lack a member id. While the
 * network is down it hands the id to showOffline instead of acting on it. Otherwise it sends the
 * id to acceptRequest or declineRequest according to the action.
 */
package com.cylevel.youchat.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylevel.youchat.App;
import com.cylevel.youchat.contacts.RequestActions;
import com.cylevel.youchat.util.NetworkUtil;

public class NewFriendRequestActionReceiver extends BroadcastReceiver {

    private final static String ACTION_ACCEPT = "com.cylevel.youchat.new_friend_request.ACTION_ACCEPT";
    private final static String ACTION_REJECT = "com.cylevel.youchat.new_friend_request.ACTION_REJECT";

    private final static String PARAM_MEMBER_ID = "param.member_id";

    /**
     * Static, so one RequestActions serves every receiver instance the system creates for each
     * broadcast.
     */
    private static final RequestActions handler = new RequestActions();

    public static Intent createAcceptIntent(String memberId) {
        Intent intent = new Intent(App.getAppContext(), NewFriendRequestActionReceiver.class);
        intent.setAction(ACTION_ACCEPT);
        intent.putExtra(PARAM_MEMBER_ID, memberId);
        return intent;
    }

    public static Intent createRejectIntent(String memberId) {
        Intent intent = new Intent(App.getAppContext(), NewFriendRequestActionReceiver.class);
        intent.setAction(ACTION_REJECT);
        intent.putExtra(PARAM_MEMBER_ID, memberId);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // PARAM_MEMBER_ID is set only by the two factory methods. A broadcast built any other way
        // arrives with no id and is ignored.
        String memberId = intent.getStringExtra(PARAM_MEMBER_ID);
        if (memberId == null) {
            return;
        }

        // The offline check runs before the action is read, so both Accept and Ignore fall back to
        // the same showOffline call when there is no connection.
        if (!NetworkUtil.isNetworkConnected()) {
            deferAction(memberId);
            return;
        }

        String action = intent.getAction();
        if (ACTION_ACCEPT.equals(action)) {
            accept(memberId);
        } else if (ACTION_REJECT.equals(action)) {
            reject(memberId);
        }
    }

    private void accept(String memberId) {
        handler.acceptRequest(memberId);
    }

    private void reject(String memberId) {
        handler.declineRequest(memberId);
    }

    private void deferAction(String memberId) {
        handler.showOffline(memberId);
    }
}
