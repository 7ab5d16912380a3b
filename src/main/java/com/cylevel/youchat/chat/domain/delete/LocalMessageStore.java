/*
 * Local message removal and local-path lookup by message id, used by DeleteHandler.
 */
package com.cylevel.youchat.chat.domain.delete;

public interface LocalMessageStore {
    void removeMessage(String messageId);

    String getLocalPath(String messageId);
}
