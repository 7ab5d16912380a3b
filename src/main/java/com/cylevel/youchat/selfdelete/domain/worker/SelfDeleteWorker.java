/*
 * Runs when a scheduled self-delete job fires and rebuilds the request from its input data. If the
 * delete date has passed, it hands the chat id and message id to the room repository for MUC chats
 * or to the chat service for private ones. If the job ran early, it enqueues the same request
 * again through the shared enqueuer and reports success.
 */
package com.cylevel.youchat.selfdelete.domain.worker;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.dto.ServiceHolder;
import com.cylevel.youchat.messenger.data.stanzaFactory.ChatType;
import com.cylevel.youchat.muc.MucProvider;

import java.util.Date;

public class SelfDeleteWorker extends Worker {
    public SelfDeleteWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        SelfDeleteRequest selfDeleteRequest = SelfDeleteRequest.fromData(getInputData());

        long deleteDate = selfDeleteRequest.getDeleteDate();
        Long now = new Date().getTime();

        // Not due yet: schedule the deletion again
        if (now < deleteDate){
            // The new job's delay is recomputed from the stored delete date, so it waits only for
            // the time still remaining.
            DeleteWorkEnqueuer enqueuer = ServiceHolder.getMessageDeleteWorker();
            enqueuer.enqueue(selfDeleteRequest);

            return Result.success();
        }

        String messageId = selfDeleteRequest.getMessageId();

        String chatId = selfDeleteRequest.getChatId();
        ChatType type = selfDeleteRequest.getChatType();

        // Types other than MUC and PRIVATE do nothing but still report success.
        switch (type) {
            case MUC:
                MucProvider
                        .getRepository()
                        .setRoomSubject(chatId, messageId);
                break;
            case PRIVATE:
                ServiceLocator
                        .getChatService()
                        .renameChat(chatId, messageId);
                 break;
            default:
                break;
        }

        return Result.success();
    }
}
