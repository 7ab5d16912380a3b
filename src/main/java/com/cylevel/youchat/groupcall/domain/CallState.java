/*
 * Lists the named states a call can be in, from INIT to END.
 */
package com.cylevel.youchat.groupcall.domain;

public enum CallState {
    INIT,
    INITIATING_CALL,
    FAILED_TO_INIT,
    WAITING_FOR_RESPONSE,
    INCOMING_CALL,
    CONNECTING,
    NO_ANSWER,
    CALL_FAILED,
    STREAMING,
    FINISHING,
    UNEXPECTED_END,
    FINISHED,
    RETRY,
    END
}
