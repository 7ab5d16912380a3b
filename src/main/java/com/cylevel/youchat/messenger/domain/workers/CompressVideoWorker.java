/*
 * Compresses the video named in the work input and sends the smaller file on as a video message.
 * VideoController.convertVideo writes to a fresh cache path named by a random UUID. If the
 * conversion fails, any output is deleted and status 1000 is reported. If the output exceeds
 * MAX_VIDEO_SIZE, both files are deleted and the status moves from 1000 to 1001. Otherwise the
 * source is deleted, the new path is stored through the MUC repository or the chat service, and a
 * VideoMessageItem built from the same input Data is enqueued. Every return path reports
 * Result.success().
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.data.stanzaFactory.ChatType;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.pipeline.items.CompressVideoItem;
import com.cylevel.youchat.pipeline.items.VideoMessageItem;
import com.cylevel.youchat.util.StringUtils;
import com.vincent.videocompressor.VideoController;

import app.storage.CacheDirsHolder;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class CompressVideoWorker extends Worker {

    /**
     * 25,000,000 decimal bytes, compared with File.length(). A 25,000,001-byte output is rejected;
     * exactly 25,000,000 is accepted.
     */
    private static final int MAX_VIDEO_SIZE = 25 * 1000 * 1000;

    public CompressVideoWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Reports status 1000 for the input "id" through updateUnreadCount (MUC) or updateUnread
     * (PRIVATE). It returns success, so WorkManager does not rerun the work.
     */
    private Result scheduleRetry(ChatType chatType, int status) {
        if (chatType == ChatType.MUC) {
            MucProvider.getRepository().updateUnreadCount(getInputData().getString(
                    "id"), status);
        } else if (chatType == ChatType.PRIVATE) {
            ServiceLocator.getChatService().updateUnread(getInputData().getString(
                    "id"), status);
        }
        return Result.success();
    }

    /**
     * Passes both statuses to the same two targets; doWork uses it only for 1000 to 1001.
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
     * Must run after setPath, because it stores whatever path the item holds under the item's id.
     */
    private void updateMediaPath(CompressVideoItem messageItem, ChatType chatType) {
        if (chatType == ChatType.MUC) {
            MucProvider.getRepository().setRoomOwner(messageItem.getId(), messageItem.getPath());
        } else if (chatType == ChatType.PRIVATE) {
            ServiceLocator.getChatService().setAlias(messageItem.getId(), messageItem.getPath());
        }
    }

    private void deleteIfExists(File file)  {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        CompressVideoItem messageItem = CompressVideoItem.fromWorkData(data);
        if (messageItem == null) {
            return Result.success();
        }
        // The random UUID gives each run its own output name. The path is computed before the
        // source check, but nothing has been converted yet at that point.
        String outputPath = CacheDirsHolder.getInstance().getVideoPath(UUID.randomUUID().toString());
        String path = messageItem.getPath();
        if (StringUtils.isEmpty(path) || !new File(path).exists()) {
            return scheduleRetry(messageItem.getChatType(), 1000);
        }
        // Quality argument 3 and a null listener. When it returns false, whatever exists at
        // outputPath is removed below before status 1000 is reported.
        boolean compressed = VideoController.getInstance().convertVideo(path, outputPath,
                3, null);
        // Captures the source before setPath replaces the item's path, so it can still be deleted.
        File original = new File(messageItem.getPath());
        if (!compressed) {
            deleteIfExists(new File(outputPath));
            return scheduleRetry(messageItem.getChatType(), 1000);
        }
        File compressedFile = new File(outputPath);
        // For example, a 30,000,000-byte output deletes both the output and the source and moves
        // the status to 1001, leaving nothing to send.
        if (compressedFile.length() > MAX_VIDEO_SIZE) {
            deleteIfExists(compressedFile);
            deleteIfExists(original);
            setStatus(1000, 1001, messageItem.getChatType());
            return Result.success();
        }
        // The source is removed only after the compressed file has passed the size check.
        deleteIfExists(original);
        messageItem.setPath(outputPath);
        updateMediaPath(messageItem, messageItem.getChatType());
        // The cast requires the input Data to describe a video message. The path is set explicitly
        // because the Data still holds the values it was created with.
        VideoMessageItem message = (VideoMessageItem) PipelineItemFactory.create(data);
        if (message != null) {
            message.setPath(messageItem.getPath());
            WorkerProvider.getMessageWorker().enqueue(message);
        }
        return Result.success();
    }

}
