/*
 * Copies a local video into app cache storage, then sends it to compression or straight on as a
 * message. doWork reads the source path from a LocalVideoDuplicateItem and picks a destination by
 * size. Sources within MAX_VIDEO_SIZE go to a cache video path. Larger ones go to a temp path, but
 * only if VideoController estimates they will compress below the limit. After
 * FileUtils.copyUriToFile, the new path is stored through the MUC repository or the chat service.
 * A CompressVideoItem is enqueued if the copy is still over the limit; otherwise a
 * VideoMessageItem is. Every return path reports Result.success().
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.data.stanzaFactory.ChatType;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.pipeline.items.CompressVideoItem;
import com.cylevel.youchat.pipeline.items.LocalVideoDuplicateItem;
import com.cylevel.youchat.pipeline.items.MessageItem;
import com.cylevel.youchat.pipeline.items.VideoMessageItem;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;
import com.vincent.videocompressor.VideoController;

import app.storage.CacheDirsHolder;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class LocalVideoDuplicateWorker extends Worker {

    /**
     * 25,000,000 decimal bytes. The same limit chooses the branch before copying and chooses
     * compression after copying.
     */
    private static final int MAX_VIDEO_SIZE = 25 * 1000 * 1000;

    public LocalVideoDuplicateWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Unlike the setStatus in the other workers, this one returns the Result, so a branch can
     * report 1000 to 1001 and finish in one statement.
     */
    private Result setStatus(int oldStatus, int newStatus, ChatType chatType) {
        if (chatType == ChatType.MUC) {
            MucProvider.getRepository().updateUnreadCount(getInputData().getString(
                    "id"), oldStatus, newStatus);
        } else if (chatType == ChatType.PRIVATE) {
            ServiceLocator.getChatService().updateProgress(getInputData().getString(
                    "id"), oldStatus, newStatus);
        }
        return Result.success();
    }

    /**
     * Reports status 1000 for the input "id" and returns success; every failure exit below goes
     * through here.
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
     * Reads the chat type and path from the item itself, so it must run after setPath has stored
     * the copied path.
     */
    private void updateMediaPath(LocalVideoDuplicateItem taskItem) {
        if (taskItem.getChatType() == ChatType.MUC) {
            MucProvider.getRepository().setRoomOwner(taskItem.getId(), taskItem.getPath());
        } else if (taskItem.getChatType() == ChatType.PRIVATE) {
            ServiceLocator.getChatService().setAlias(taskItem.getId(), taskItem.getPath());
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        LocalVideoDuplicateItem taskItem = LocalVideoDuplicateItem.fromWorkData(data);
        String originalPath = taskItem.getPath();
        // An empty path becomes a null file, so an empty path and a missing file both end with
        // status 1000.
        File originalFile = StringUtils.isEmpty(originalPath) ? null : new File(originalPath);
        if (originalFile == null || !originalFile.exists()) {
            return scheduleRetry(taskItem.getChatType(), 1000);
        }
        String newFilename = UUID.randomUUID().toString();
        String outputPath;
        String copiedPath;
        // For example, a 20,000,000-byte source goes to getVideoPath with no estimate, while a
        // 30,000,000-byte source goes through the estimate check.
        if (originalFile.length() <= MAX_VIDEO_SIZE) {
            outputPath = CacheDirsHolder.getInstance().getVideoPath(newFilename);
        } else {
            // Larger videos are copied only if they can be compressed below the limit
            float estimatedSize = VideoController.getInstance().estimateCompressedSize(
                    originalFile.getAbsolutePath(), 3);
            // An estimate of 0 or less is rejected the same way as one over the limit. For
            // example, 18,000,000 continues, while 26,000,000 or 0 moves the status from 1000 to
            // 1001 with no copy made.
            if (estimatedSize > MAX_VIDEO_SIZE || estimatedSize <= 0) {
                return setStatus(1000, 1001, taskItem.getChatType());
            } else {
                try {
                    // Only the temp path can throw IOException; that case reports status 1000.
                    outputPath = CacheDirsHolder.getInstance().getTempVideoPath(newFilename);
                } catch (IOException e) {
                    return scheduleRetry(taskItem.getChatType(), 1000);
                }
            }
        }
        // copyUriToFile returns the path written. An empty result ends with status 1000 before the
        // item is changed.
        copiedPath = FileUtils.copyUriToFile(Uri.fromFile(originalFile), outputPath);
        if (StringUtils.isEmpty(copiedPath)) {
            return scheduleRetry(taskItem.getChatType(), 1000);
        }
        // The item's path changes before the file check. If the check fails, nothing has been
        // stored yet, because updateMediaPath runs only after it passes.
        taskItem.setPath(copiedPath);
        File copiedFile = new File(copiedPath);
        if (!copiedFile.exists() || !copiedFile.isFile())  {
            return scheduleRetry(taskItem.getChatType(), 1000);
        }
        updateMediaPath(taskItem);
        MessageItem messageItem;
        // The test uses the copy's size. A large source that passed the estimate is still over the
        // limit here, so it goes on as a CompressVideoItem built from the same Data, carrying the
        // copied path.
        if (copiedFile.length() > MAX_VIDEO_SIZE) {
            messageItem = CompressVideoItem.fromWorkData(data);
            ((CompressVideoItem) messageItem).setPath(taskItem.getPath());
            WorkerProvider.getMessageWorker().enqueue(messageItem);
        } else {
            // The cast requires the input Data to describe a video message. A null result sends
            // nothing, though the new path has already been stored.
            messageItem = (VideoMessageItem) PipelineItemFactory.create(data);
            if (messageItem != null) {
                ((VideoMessageItem) messageItem).setPath(taskItem.getPath());
                WorkerProvider.getMessageWorker().enqueue(messageItem);
            }
        }
        return Result.success();
    }

}
