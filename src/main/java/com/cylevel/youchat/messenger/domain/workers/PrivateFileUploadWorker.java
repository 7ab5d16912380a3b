/*
 * Uploads a chat message's file attachment through the HTTP MediaApi, then passes the message on
 * to the message worker queue. doWork rebuilds a FileMessageItem from the work input and uploads
 * it. It copies the server's caption and hash onto the item, fills the returned FileAttachment
 * from the item, and stores it in the MUC repository or the chat service by chat type before
 * enqueueing the item. A missing local file ends in finishWithCode, and a failed upload
 * re-enqueues the item unchanged. Every path returns Result.success, so WorkManager never
 * schedules its own retry.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.http.MediaApi;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.messenger.data.stanzaFactory.ChatType;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.pipeline.items.FileMessageItem;

import java.io.FileNotFoundException;

public class PrivateFileUploadWorker extends Worker {

    /**
     * Set once in the constructor from ServiceLocator; this is the only state the worker holds.
     */
    private MediaApi httpClient;

    public PrivateFileUploadWorker(Context context, final WorkerParameters params) {
        super(context, params);
        httpClient = ServiceLocator.getHttpClient();
    }

    @NonNull
    @Override
    public Result doWork() {

        // The cast assumes the input data describes a file message. A null item means there is
        // nothing to upload, so the work simply ends.
        final FileMessageItem item = (FileMessageItem) PipelineItemFactory.create(getInputData());
        if (item == null) {
            return Result.success();
        }

        ApiResult<FileAttachment> result;
        try {
            result = httpClient.uploadFile(FileAttachment.fromUpload(item));
        } catch (final FileNotFoundException error) {
            // A missing local file can't succeed on a later try, so the message id from the input
            // data gets code 1000 instead of being queued again.
            return finishWithCode(item.getChatType(), 1000);
        }

        // On a failed upload the item is enqueued again as it is, still without URL or token.
        if (!result.isSuccess()) {
            return finishTask(item);
        }

        final FileAttachment file = result.getValue();
        // The response's caption becomes the item's URL and its hash becomes the file token, so
        // the message that is sent next carries the uploaded location.
        item.setUrl(file.getCaption());
        item.setFileToken(file.getHash());
        file.setRemoteId(item.getId());
        file.setDescription(item.getRecipient());
        file.setThumbnail(item.getChatId());
        file.setPath(item.getPath());
        // The attachment is marked DOWNLOADED before saving because its local path is already
        // known and set above.
        file.setState(FileState.DOWNLOADED);
        saveMessage(file, item.getChatType());
        WorkerProvider.getMessageWorker().enqueue(item);
        return Result.success();
    }

    private Result finishTask(final FileMessageItem item) {
        if (item != null) {
            WorkerProvider.getMessageWorker().enqueue(item);
        }
        return Result.success();
    }

    private Result finishWithCode(final ChatType chatType, final int code) {

        // Only MUC and PRIVATE chats are updated. Any other chat type, including null, skips the
        // update but still reports success.
        if (chatType == ChatType.MUC) {
            MucProvider.getRepository().updateUnreadCount(getInputData().getString("id"), code);
        } else if (chatType == ChatType.PRIVATE) {
            ServiceLocator.getChatService().updateUnread(getInputData().getString("id"), code);
        }
        return Result.success();
    }

    private void saveMessage(final FileAttachment file, final ChatType chatType) {
        if (chatType == ChatType.MUC) {
            MucProvider.getRepository().onEventReceived(file);
        } else if (chatType == ChatType.PRIVATE) {
            ServiceLocator.getChatService().onEventReceived(file);
        }
    }
}
