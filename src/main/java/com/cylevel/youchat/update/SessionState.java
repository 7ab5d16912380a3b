/*
 * Reports whether the device is signed in and which user id it holds.
 */
package com.cylevel.youchat.update;

interface SessionState {
    boolean isSignedIn();

    String getUserId();
}
