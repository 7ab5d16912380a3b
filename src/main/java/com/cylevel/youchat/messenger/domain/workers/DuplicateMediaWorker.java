/*
 * Loads copies of a list of messages and stores each copy. doWork casts the factory item to
 * DuplicateMediaPipelineItem, picks the chat service or the MUC repository by isForPrivateChat,
 * and runs the messages-loader use case synchronously with the id list and the copy count.
 * Execution failures and IO-error results put the same item back on the message worker; other
 * error reasons drop it. Each returned copy whose status is not 1000 is sent through the MUC
 * repository if its thread id equals its recipient, and saved through the chat service otherwise.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.chat.usecase.AsyncUseCase;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.muc.MucProvider;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class DuplicateMediaWorker extends Worker {

    public DuplicateMediaWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * getThreadId() must not be null, or equals throws NullPointerException.
     */
    private boolean isSelfChat(ChatMessage chatMessage) {
        return chatMessage.getThreadId().equals(chatMessage.getRecipient());
    }

    /**
     * Re-enqueuing through the message worker is the retry path here; the method still returns
     * success, so WorkManager does not retry on its own.
     */
    private Result discardTask(DuplicateMediaPipelineItem taskItem) {
        if (taskItem != null) {
            WorkerProvider.getMessageWorker().enqueue(taskItem);
        }
        return Result.success();
    }

    @NonNull
    @Override
    public Result doWork() {
        DuplicateMediaPipelineItem taskItem = (DuplicateMediaPipelineItem) PipelineItemFactory
                .create(getInputData());
        if (taskItem == null) {
            return Result.success();
        }
        boolean isPrivate = taskItem.isForPrivateChat();
        int copyNumber = taskItem.getCopyCount();
        AsyncUseCase<ApiResult<List<ChatMessage>>, Pair<List<String>, Integer>> useCase = ChatUseCaseFactory
                .createMessagesLoader(isPrivate ? ServiceLocator.getChatService() :
                        MucProvider.getRepository());
        Pair<List<String>, Integer> pair = new Pair<>(taskItem.getMessageIdList(), copyNumber);
        ApiResult<List<ChatMessage>> result;
        try {
            // execute blocks this worker thread until the loader finishes. Both checked exceptions
            // below lead to the same re-enqueue.
            result = useCase.execute(pair);
        } catch (ExecutionException e) {
            return discardTask(taskItem);
        } catch (InterruptedException e) {
            return discardTask(taskItem);
        }
        if (!result.isSuccess()) {
            String reason = result.getError().getReason();
            // Only the reason "ERROR_IO_EXCEPTION" leads to a re-enqueue. Any other reason,
            // including null, ends the task without one.
            if (!"ERROR_IO_EXCEPTION".equals(reason)) {
                return Result.success();
            } else {
                return discardTask(taskItem);
            }
        }
        List<ChatMessage> copies = result.getValue();
        for (ChatMessage copy : copies) {
            // Copies with status 1000 are skipped and not stored.
            if (1000 == copy.getStatus()) {
                continue;
            }
            if (isSelfChat(copy)) {
                MucProvider.getRepository().sendMessage(copy);
            } else {
                ServiceLocator.getChatService().saveMessage(copy);
            }
        }
        return Result.success();
    }

}
