/*
 * Lazily caches the chat state manager for the connection that XmppConnectionHolder returns for
 * the stored user name and access token; later calls return that manager even if the preferences
 * change.
 */
package com.cylevel.youchat.api.chatstate;

import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;

public class ChatStateManagerHolder {
    private static ChatStateManager instance = null;

    public static ChatStateManager getInstance() {
        if (instance == null) {
            AppPreferences prefs = AppPreferences.getInstance();

            instance = ChatStateManager.getInstance(XmppConnectionHolder.getManager(
                    prefs.getUserName(), prefs.getAccessToken()).getConnection());
        }

        return instance;
    }
}
