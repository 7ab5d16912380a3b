/*
 * Checks and starts the XMPP connection for the stored credentials.
 */
package com.cylevel.youchat.update;

interface XmppHelper {
    boolean isXmppAuthenticated();

    void connectXmpp();
}
