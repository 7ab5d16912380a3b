package com.cylevel.youchat.chat;

import android.arch.lifecycle.LiveData;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Chat session that reports messaging events to the repository.
 */
public interface ChatSession {
    LiveData<Boolean> getConnectionState();

    /**
     * ChatRepository.setSession passes itself here, so the session reports events back to it.
     */
    void setRepository(ChatEventListener messageHandler);

    void attachConnection(XMPPConnection connection);
}
