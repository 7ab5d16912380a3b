/*
 * Remote side used by DeleteHandler: performs the delete and answers whether a request or
 * recipient list is deletable.
 */
package com.cylevel.youchat.chat.domain.delete;

import com.cylevel.youchat.chat.delete.DeleteRequest;
import com.cylevel.youchat.chat.delete.Result;

import java.util.List;

public interface RemoteDeleter {
    Result<Void> deleteRemotely(String messageId, DeleteType type);

    boolean isDeletable(DeleteRequest request);

    boolean isDeletableAll(List<String> recipientList);
}
