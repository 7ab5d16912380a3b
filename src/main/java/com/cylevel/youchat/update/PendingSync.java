/*
 * Contract for resending pending messages, with a source that returns them grouped by key for one
 * user id.
 */
package com.cylevel.youchat.update;

import com.cylevel.youchat.data.chat.ChatMessage;

import java.util.List;
import java.util.Map;

public interface PendingSync {
    void sync();

    interface PendingSource {
        Map<String, List<ChatMessage>> loadPending(String userId);
    }
}
