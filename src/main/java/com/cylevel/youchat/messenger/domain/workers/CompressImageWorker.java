/*
 * Compresses the image named in the work input and passes the result on as an image message.
 * doWork rebuilds a CompressImageItem from the input Data and checks that its source file exists,
 * then runs ImageCompressor. If the output is over 1,000,000 bytes, it deletes both files and
 * moves the status from 1000 to 1001. Otherwise it deletes the source, stores the new path and
 * enqueues an ImageMessageItem built from the same Data. The helpers choose the MUC repository or
 * the chat service by ChatType and read the message id from the "id" input key. Every return path
 * reports Result.success().
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.data.stanzaFactory.ChatType;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.pipeline.items.CompressImageItem;
import com.cylevel.youchat.pipeline.items.ImageMessageItem;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.view.compression.ImageCompressor;

import java.io.File;
import java.io.IOException;

public class CompressImageWorker extends Worker {

    public CompressImageWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Sends status 1000 with the input "id" to the repository's updateUnreadCount for MUC, or to
     * the chat service's updateUnread for PRIVATE. Any other chat type changes nothing. It returns
     * Result.success(), so the work ends here and WorkManager does not rerun it.
     */
    private Result scheduleRetry(ChatType chatType, int oldStatus) {
        if (chatType == ChatType.MUC) {
            MucProvider.getRepository().updateUnreadCount(getInputData().getString(
                    "id"), oldStatus);
        } else if (chatType == ChatType.PRIVATE) {
            ServiceLocator.getChatService().updateUnread(getInputData().getString(
                    "id"), oldStatus);
        }
        return Result.success();
    }

    /**
     * Two-status form of the same dispatch, passing both the old and the new value. doWork uses it
     * only for the oversize case, 1000 to 1001.
     */
    private void setStatus(int oldStatus, int newStatus, ChatType chatType) {
        if (chatType == ChatType.MUC) {
            MucProvider.getRepository().updateUnreadCount(getInputData().getString(
                    "id"), oldStatus, newStatus);
        } else if (chatType == ChatType.PRIVATE) {
            ServiceLocator.getChatService().updateProgress(getInputData().getString(
                    "id"), oldStatus, newStatus);
        }
    }

    /**
     * Stores the item's current path under its id, so it must run after setPath has put the
     * compressed path on the item.
     */
    private void updateMediaPath(CompressImageItem messageItem, ChatType chatType) {
        if (chatType == ChatType.MUC) {
            MucProvider.getRepository().setRoomOwner(messageItem.getId(), messageItem.getPath());
        } else if (chatType == ChatType.PRIVATE) {
            ServiceLocator.getChatService().setAlias(messageItem.getId(), messageItem.getPath());
        }
    }

    /**
     * The boolean that delete() returns is not checked.
     */
    private void deleteIfExists(File file)  {
        if (file.exists()) {
            file.delete();
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        // A null item ends the work with success and no status call, because without an item there
        // is no chat type to dispatch on.
        CompressImageItem messageItem = CompressImageItem.fromWorkData(data);
        if (messageItem == null) {
            return Result.success();
        }
        String mediaPath = messageItem.getPath();
        // An empty path and a path whose file is gone are handled the same way, with status 1000
        // and no compression attempt.
        if (StringUtils.isEmpty(mediaPath) || !new File(mediaPath).exists()) {
            return scheduleRetry(messageItem.getChatType(), 1000);
        }
        ApiResult<String> compressed;
        try {
            // An IOException from compress() is turned into a failed ApiResult, so the isSuccess
            // check below handles it like any other failure.
            String compressedPath = new ImageCompressor(messageItem.getPath()).compress().getPath();
            compressed = new ApiResult<>(compressedPath);
        } catch (IOException e) {
            compressed = new ApiResult<>(ApiError.newIO());
        }
        // Captures the source path before setPath overwrites it, so the uncompressed file can
        // still be deleted afterwards.
        File uncompressed = new File(messageItem.getPath());
        if (!compressed.isSuccess()) {
            return scheduleRetry(messageItem.getChatType(), 1000);
        }
        File compressedFile = new File(compressed.getValue());
        // Compressed images above this size are rejected
        if (compressedFile.length() > 1000000L) {
            // The compressed output and the source are both deleted, so nothing is left to resend.
            // For example, a 1,200,000-byte result takes this branch, while exactly 1,000,000
            // bytes does not.
            deleteIfExists(compressedFile);
            deleteIfExists(uncompressed);
            setStatus(1000, 1001, messageItem.getChatType());
            return Result.success();
        }
        // The source is deleted before the path update; from this point the item refers only to
        // the compressed file.
        deleteIfExists(uncompressed);
        messageItem.setPath(compressed.getValue());
        updateMediaPath(messageItem, messageItem.getChatType());
        // The outgoing message is rebuilt from the same input Data, and the cast throws
        // ClassCastException if that Data does not yield an ImageMessageItem. The path is set
        // explicitly because Data is immutable, so setPath on messageItem does not change what the
        // factory reads.
        ImageMessageItem message = (ImageMessageItem) PipelineItemFactory.create(data);
        if (message != null) {
            message.setPath(messageItem.getPath());
            WorkerProvider.getMessageWorker().enqueue(message);
        }
        return Result.success();
    }

}
