/*
 * Uploads a video message's file through the HTTP MediaApi, then passes the message on to the
 * message worker queue. doWork rebuilds a VideoMessageItem from the work input and uploads the
 * file at its path under its media id. It sets the returned URL on the item, stores that URL
 * through the chat service, and enqueues the item for sending. A missing file marks the message
 * with code 1000, and a failed upload re-enqueues the item unchanged. All paths return
 * Result.success.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.http.MediaApi;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.messenger.data.stanzaFactory.ChatType;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.pipeline.items.VideoMessageItem;

import java.io.FileNotFoundException;

public class PrivateVideoUploadWorker extends Worker {

    private MediaApi httpClient;

    public PrivateVideoUploadWorker(Context context, final WorkerParameters params) {
        super(context, params);
        httpClient = ServiceLocator.getHttpClient();
    }

    @NonNull
    @Override
    public Result doWork() {

        // The cast assumes the input describes a video message. A null item ends the work without
        // an upload.
        final VideoMessageItem item = (VideoMessageItem) PipelineItemFactory.create(getInputData());
        if (item == null) {
            return Result.success();
        }

        ApiResult<String> result;
        try {
            result = httpClient.uploadVideo(item.getMediaId(), item.getPath());
        } catch (final FileNotFoundException error) {
            // A missing local file gets code 1000 instead of a retry, because the same upload
            // would fail again.
            return finishWithCode(item.getChatType(), 1000);
        }

        if (!result.isSuccess()) {
            // A failed upload re-enqueues the item without a URL.
            return finishTask(item);
        }

        item.setUrl(result.getValue());
        // The URL is stored before enqueueing, so it is already saved when the message worker
        // handles the item.
        saveUploadedUrl(item);
        WorkerProvider.getMessageWorker().enqueue(item);
        return Result.success();
    }

    private Result finishTask(final VideoMessageItem item) {
        if (item != null) {
            WorkerProvider.getMessageWorker().enqueue(item);
        }
        return Result.success();
    }

    private Result finishWithCode(final ChatType chatType, final int code) {

        // Only MUC and PRIVATE chats are updated. Other chat types still return success.
        if (chatType == ChatType.MUC) {
            MucProvider.getRepository().updateUnreadCount(getInputData().getString("id"), code);
        } else if (chatType == ChatType.PRIVATE) {
            ServiceLocator.getChatService().updateUnread(getInputData().getString("id"), code);
        }
        return Result.success();
    }

    /**
     * Stores the uploaded URL through the chat service's setDraft, keyed by the item's media id.
     */
    private void saveUploadedUrl(final VideoMessageItem item) {
        ServiceLocator.getChatService().setDraft(item.getMediaId(), item.getUrl());
    }
}
