package com.cylevel.youchat.calls.service;

/**
 * A request of the user that waits for the XMPP connection before it is sent.
 */
public enum CallPendingState {
    ACCEPT_CALL
}
