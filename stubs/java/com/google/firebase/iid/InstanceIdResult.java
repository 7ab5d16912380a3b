/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (firebase-iid), which is not served at a
 * pre-AndroidX version: the instance id and the push token of this installation.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getId();

    String getToken();
}
