/*
 * Uploads the voice recording of an audio message, then puts the message back on the message
 * worker. doWork builds an AudioMessageItem from the input and calls MediaApi.uploadVoiceRecord
 * with its media id and file path. On success it stores the returned URL on the item, and through
 * the chat service's setDraft keyed by media id, before enqueueing. A missing file reports status
 * 1000 and enqueues nothing. A failed upload enqueues the item without a URL.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.http.MediaApi;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.data.stanzaFactory.ChatType;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.pipeline.items.AudioMessageItem;

import java.io.FileNotFoundException;

public class PrivateAudioUploadWorker extends Worker {

    /**
     * Fetched once, in the constructor, from ServiceLocator, and used for every upload this
     * instance makes.
     */
    private MediaApi httpClient;

    public PrivateAudioUploadWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        httpClient = ServiceLocator.getHttpClient();
    }

    /**
     * Reports status 1000 for the input "id" through updateUnreadCount (MUC) or updateUnread
     * (PRIVATE), and returns success.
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

    private void updateAudioInfo(AudioMessageItem messageItem) {
        // Always goes through the chat service, whatever the item's ChatType, and uses the media
        // id rather than the input "id".
        ServiceLocator.getChatService().setDraft(messageItem.getMediaId(), messageItem.getUrl());
    }

    private Result finishTask(AudioMessageItem taskItem) {
        if (taskItem != null) {
            WorkerProvider.getMessageWorker().enqueue(taskItem);
        }
        return Result.success();
    }

    @NonNull
    @Override
    public Result doWork() {
        AudioMessageItem messageItem = (AudioMessageItem) PipelineItemFactory.create(
                getInputData());
        if (messageItem == null) {
            return Result.success();
        }
        ApiResult<String> uploaded;
        try {
            uploaded = httpClient.uploadVoiceRecord(messageItem.getMediaId(),
                    messageItem.getPath());
        } catch (FileNotFoundException e) {
            // Only FileNotFoundException is caught here; the message is not enqueued on this path.
            return scheduleRetry(messageItem.getChatType(), 1000);
        }
        if (!uploaded.isSuccess()) {
            // The item is enqueued as is, with no URL set and no setDraft call.
            return finishTask(messageItem);
        } else {
            // The URL must be set before updateAudioInfo, which reads it from the item.
            messageItem.setUrl(uploaded.getValue());
            updateAudioInfo(messageItem);
        }
        WorkerProvider.getMessageWorker().enqueue(messageItem);
        return Result.success();
    }

}
