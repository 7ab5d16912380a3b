/*
 * Carries ringing events for a call sid within the process through LocalBroadcastManager.
 * dispatchRinging sends an intent holding the call-state action, the ringing state and the sid,
 * and a registered instance passes the sid to its RingingListener. register and unregister toggle
 * the local registration and track it in the registered flag.
 */
package com.cylevel.youchat.calls.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.cylevel.youchat.App;

/**
 * This broadcast receiver gets the ringing state through a local broadcast, thus it is not emitted by
 * the Android system.
 */

public class RingingStateReceiver extends BroadcastReceiver {

    public static Intent ringingIntent(String sid) {
        Intent ringing = new Intent("youchat.intent.action.CALL_STATE");
        ringing.putExtra("youchat.intent.extra.sid", sid);
        ringing.putExtra("youchat.intent.extra.state", "youchat.intent.extra.state.ringing");
        ringing.setClass(App.getAppContext(), RingingStateReceiver.class);
        return ringing;
    }

    public static boolean dispatchRinging(String sid) {
        Intent ringing = ringingIntent(sid);
        // sendBroadcast returns false when no receiver is registered for the action, which tells
        // the caller that nobody received the ringing event.
        return LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(ringing);
    }


    private boolean registered = false;
    synchronized public void unregister() {
        if(registered) {
            LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(this);
            registered = false;
        }
    }
    /**
     * While the receiver is already registered, a new listener is ignored, so unregister must come
     * first to replace it.
     */
    public void register(RingingListener ringingListener) {
        if(!registered) {
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(this, new IntentFilter("youchat.intent.action.CALL_STATE"));
            listener = ringingListener;
            registered = true;
        }
    }

    private RingingListener listener;



    @Override
    public void onReceive(Context context, Intent intent) {
        if("youchat.intent.action.CALL_STATE".equals(intent.getAction())) {
            String state = intent.getStringExtra("youchat.intent.extra.state");
            if("youchat.intent.extra.state.ringing".equals(state)) {
                String sid = intent.getStringExtra("youchat.intent.extra.sid");
                // The listener is read once into a local so the null check and the call use the
                // same value.
                RingingListener callback = listener;
                if(callback != null && sid != null)
                    callback.onRinging(sid);
            }
        }
    }

    public interface RingingListener {
        void onRinging(String sid);
    }
}
