/*
 * Holds one conversation's state: the outgoing chatState with its own countdown, and a map from
 * each resource's full JID to its incoming ResourceChatState. The countdown is set to 10 for
 * composing and 0 otherwise, and the manager's timer ticks it down.
 */
package com.cylevel.youchat.api.chatstate;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smackx.chatstates.ChatState;

public class ConversationChatState {
    private ChatState chatState;
    private int countdown = 0;
    private boolean group = false;
    /**
     * Returned live by getResources; the manager's timer iterates and updates it.
     */
    private Map<String, ResourceChatState> resources = new HashMap<>();

    public boolean isComposingState(ChatState state) {
        // Throws NullPointerException on null, which isComposingNow guards against.
        return state.equals(ChatState.composing);
    }

    public Map<String, ResourceChatState> getResources() {
        return resources;
    }

    public boolean isComposing(String fullJid) {
        final ResourceChatState resource = resources.get(fullJid);

        if (resource != null) {
            return resource.isComposing();
        }

        return false;
    }

    public ChatState getState(String fullJid) {
        final ResourceChatState resource = resources.get(fullJid);

        if (resource != null) {
            return resource.getChatState();
        }

        return null;
    }

    public void setState(String fullJid, ChatState state) {
        // Replaces any existing entry with a new object, resetting its countdown and timestamp.
        final ResourceChatState resource = new ResourceChatState(state);

        resources.put(fullJid, resource);
    }

    public void touch(String fullJid) {
        final ResourceChatState resource = resources.get(fullJid);

        if (resource != null) {
            resource.touch();
        }
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isGroup() {
        return group;
    }

    public ChatState getChatState() {
        return chatState;
    }

    public void setChatState(ChatState state) {
        chatState = state;

        countdown = isComposingState(state) ?
                10 : 0;
    }

    public int getCountdown() {
        return countdown;
    }

    public void tick() {
        // No floor: callers tick only while the countdown is above 0.
        countdown--;
    }

    public boolean isComposingNow() {
        return chatState != null && isComposingState(chatState);
    }

    public boolean hasActiveResource() {
        // Returns at the first active entry; entries after it in HashMap order are neither checked
        // nor cleared.
        for (Map.Entry<String, ResourceChatState> resourceEntry : resources.entrySet()) {
            if (resourceEntry.getValue().isActive()) {
                return true;
            }
        }

        return false;
    }
}
