/*
 * Turns a chat message and delete type into a DeleteRequest, fills its recipients from media URLs
 * or a file attachment's caption, and runs the delete on the given executor. The deleter's result
 * is posted to the returned LiveData first. Unless that result is a failed Result, the deletable
 * filter then runs and a second value is posted: a Result built with null if allowed, or one
 * carrying an IO ApiError if not.
 */
package com.cylevel.youchat.chat.domain.delete;

import android.arch.lifecycle.LiveData;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.chat.delete.DeleteRequest;
import com.cylevel.youchat.chat.delete.Result;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class DeleteInteractor {

    private DeleteHandler handler;
    private Executor executor;

    private DeleteInteractor(DeleteHandler handler, Executor executor) {
        this.handler = handler;
        this.executor = executor;
    }

    public static DeleteInteractor create(final DeleteHandler handler, final Executor executor) {
        return new DeleteInteractor(handler, executor);
    }

    public LiveData<Result<Void>> execute(final ChatMessage message, final DeleteType deleteType, final String myId) {

        final DeleteRequest request = new DeleteRequest(message, deleteType);

        // Only non-empty media URLs become recipients; if none remain, the request keeps whatever
        // recipients its constructor set.
        if (message instanceof MediaGroupMessage) {
            List<MediaItem> list = ((MediaGroupMessage) message).getItems();
            ArrayList<String> recipients = new ArrayList<>();

            for (MediaItem item : list)
                // just media, no void urls
                if (!StringUtils.isNullOrEmpty(item.getUrl()))
                    recipients.add(item.getUrl());

            if (!recipients.isEmpty()) request.setRecipients(recipients);
        }

        // The attachment caption is always added, even when null or empty, so this list always has
        // one entry and is always set.
        if (message instanceof FileMessage) {
            ArrayList<String> recipients = new ArrayList<>();
            recipients.add(((FileMessage) message).getAttachment().getCaption());

            if (!recipients.isEmpty()) request.setRecipients(recipients);
        }


        request.setOwnerId(myId);
        // postValue is used because values are set from the executor thread, and it hands them to
        // the main thread.
        final android.arch.lifecycle.MutableLiveData<Result<Void>> liveData = new android.arch.lifecycle.MutableLiveData<>();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                Result<Void> result = DeleteInteractor.this.handler.getMessageDeleter().apply(request);
                liveData.postValue(result);
                // A null result counts as not failed, so the filter also runs after a successful
                // remote delete, which DeleteHandler reports as null.
                if (result != null && !result.isSuccess()) return;
                boolean allowed = DeleteInteractor.this.handler.getAllowedFilter().apply(request);
                liveData.postValue(allowed ? new Result<Void>(null) : new Result<Void>(ApiError.newIO()));
            }
        });

        return liveData;
    }
}
