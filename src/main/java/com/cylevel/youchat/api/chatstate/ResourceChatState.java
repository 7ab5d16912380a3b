/*
 * Tracks one resource's incoming chat state with a countdown (10 for composing, 0 otherwise) and
 * the epoch-millisecond time of its last update. touch restarts both when composing repeats, and
 * isActive expires the entry two minutes after that time.
 */
package com.cylevel.youchat.api.chatstate;

import java.util.Date;

import org.jivesoftware.smackx.chatstates.ChatState;

public class ResourceChatState {
    private ChatState chatState;
    private int countdown = 0;
    private long timestamp;

    /**
     * The state must be non-null, since isComposingState calls equals on it.
     */
    public ResourceChatState(ChatState chatState) {
        setChatState(chatState);
    }

    private boolean isComposingState(ChatState state) {
        return state.equals(ChatState.composing);
    }

    public void tick() {
        countdown--;
    }

    public void touch() {
        timestamp = new Date().getTime();
        // Sets 10 whatever the current state, so callers touch only composing entries.
        countdown = 10;
    }

    public void setChatState(ChatState chatState) {
        this.chatState = chatState;

        countdown = isComposingState(chatState) ?
                10 : 0;

        timestamp = new Date().getTime();
    }

    public ChatState getChatState() {
        return chatState;
    }

    public int getCountdown() {
        return countdown;
    }

    public boolean isComposing() {
        return chatState != null && isComposingState(chatState);
    }

    /**
     * Active when the timestamp is set and at most 120000 ms old. A stale entry is cleared, and
     * because its timestamp becomes 0 it stays inactive on every later call.
     */
    public boolean isActive() {
        // E.g. an update 100000 ms ago is active; one 120001 ms ago is not and gets cleared.
        boolean x = timestamp > 0
                && ((new Date().getTime() - timestamp) <= (2 * 60 * 1000)); // 2 minutes.

        if (!x) {
            this.chatState = null;
            this.timestamp = 0;
            this.countdown = 0;
        }

        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResourceChatState that = (ResourceChatState) o;

        // All three fields count, so two otherwise equal states set in different milliseconds are
        // unequal.
        if (countdown != that.countdown) return false;
        if (timestamp != that.timestamp) return false;
        if (chatState != that.chatState) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = chatState != null ? chatState.hashCode() : 0;
        result = 31 * result + countdown;
        // Folds the 64-bit timestamp into an int by xoring its high and low halves.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }
}
