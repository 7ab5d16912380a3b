/*
 * Watches carrier call state by registering itself for the PHONE_STATE broadcast while at least
 * one of two listener slots is set, and unregisters once both are cleared. onReceive compares each
 * reported state with lastState, which the setters seed from TelephonyManager. It reports only
 * transitions: ringing when a call starts ringing, offhook when a ringing call is picked up, and
 * idle when ringing ends without a pickup.
 */
package com.cylevel.youchat.calls.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.cylevel.youchat.App;

/**
 * Tracks the telephony call state and notifies the listeners about carrier call transitions.
 * Note that if we set the listener twice from two different sources, the latter setter silently overrides
 * the existing listener.
 */

public class PhoneStateReceiver extends BroadcastReceiver {
    private static final String PHONE_STATE = "android.intent.action.PHONE_STATE";

    private void logState(String state) {
    }

    /**
     * Both ringing and offhook count as active.
     */
    public static boolean isCallActive(Context context){
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public void clearListener() {
        listener = null;
        unregisterIfUnused();
    }

    /**
     * The registered flag keeps the receiver from being registered twice when both slots are set.
     */
    private void registerIfNeeded() {
        if (!registered) {
            App.getAppContext().registerReceiver(this, new IntentFilter(PHONE_STATE));
            registered = true;
        }
    }

    /**
     * The receiver stays registered while either slot still holds a listener.
     */
    private void unregisterIfUnused() {
        if (registered && listener == null && otherListener == null) {
            App.getAppContext().unregisterReceiver(this);
            registered = false;
        }
    }

    public void setListener(CallStateListener listener) {
        registerIfNeeded();
        this.listener = listener;
        TelephonyManager manager = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Seeding lastState with the current state stops a call already in progress at this point
        // from being reported as a new transition.
        lastState = manager.getCallState();
    }

    /**
     * Second listener slot, notified of the same transitions and also of the idle-to-offhook case.
     */
    private CallStateListener otherListener;
    public void clearOtherListener() {
        otherListener = null;
        unregisterIfUnused();
    }
    public void setOtherListener(CallStateListener listener) {
        registerIfNeeded();
        this.otherListener = listener;
        TelephonyManager manager = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        lastState = manager.getCallState();
    }

    private CallStateListener listener;
    private int lastState;
    private boolean registered;

    public interface CallStateListener {
        void onIdle();
        void onRinging();
        void onOffhook();
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PHONE_STATE.equals(intent.getAction())) {
            logState("RECEIVED PHONE STATE CHANGE");
            String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
                logState(TelephonyManager.EXTRA_STATE_RINGING);
                // Repeated ringing broadcasts without a state change notify only once.
                if(lastState != TelephonyManager.CALL_STATE_RINGING) {
                    if(listener != null) listener.onRinging();
                    if(otherListener != null) otherListener.onRinging();
                }
                lastState = TelephonyManager.CALL_STATE_RINGING;
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
                logState(TelephonyManager.EXTRA_STATE_OFFHOOK);
                if(lastState == TelephonyManager.CALL_STATE_RINGING) {
                    if(listener != null) listener.onOffhook();
                    if(otherListener != null) otherListener.onOffhook();
                }
                // A jump from idle to offhook, with no ringing seen, is reported only to
                // otherListener, and as onRinging.
                if(lastState == TelephonyManager.CALL_STATE_IDLE) {
                    if(otherListener != null) otherListener.onRinging();
                }
                lastState = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateStr)) {
                logState(TelephonyManager.EXTRA_STATE_IDLE);
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if(lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  missed call
                    if(listener != null) listener.onIdle();
                    if(otherListener != null) otherListener.onIdle();
                }
                // Offhook followed by idle reports nothing and only resets lastState.
                lastState = TelephonyManager.CALL_STATE_IDLE;

            }
        }
    }
}
