package com.cylevel.youchat.messenger.data.stanzaFactory;

import com.cylevel.youchat.data.chat.ChatMessage;

/**
 * Class that represents type of chat.
 * Private or Group chat.
 * Group chat ids contain "conference.youchat".
 */

public enum ChatType {
    PRIVATE,
    MUC;

    /**
     * Matches the pattern anywhere in the id, so any id containing it counts as MUC. A null id
     * throws NullPointerException.
     */
    public static ChatType fromId(String id) {
        String GROUP_CHAT_PATTERN = "conference.youchat";

        if (id.contains(GROUP_CHAT_PATTERN)) return MUC;
        else return PRIVATE;
    }

    public static ChatType valueOf(ChatMessage chatMessage) {

        if (chatMessage.isGroup())
            return MUC;
        else
            return PRIVATE;
    }

}
