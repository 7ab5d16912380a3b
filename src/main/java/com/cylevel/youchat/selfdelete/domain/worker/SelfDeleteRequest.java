/*
 * Carries one pending message deletion between the scheduler and the worker. A request is built
 * from a snapshot, flattened into WorkManager Data by toWorkData, and rebuilt inside the worker by
 * fromData. Both factories go through the private constructor and fill the package-visible fields
 * directly. The four key constants tie the writing side to the reading side, so they must stay
 * matched.
 */
package com.cylevel.youchat.selfdelete.domain.worker;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.cylevel.youchat.dto.MessageSnapshot;
import com.cylevel.youchat.messenger.data.stanzaFactory.ChatType;
import com.cylevel.youchat.messenger.domain.workers.PipelineItem;

import java.util.Date;

import org.jivesoftware.smack.packet.Stanza;

public class SelfDeleteRequest implements PipelineItem {
    String messageId;
    String chatId;
    /**
     * Absolute deletion time in epoch milliseconds.
     */
    long deleteDate;
    ChatType chatType;
    static String ID_KEY = "id";
    static String CHAT_ID_KEY = "chat_id";
    static String DELETE_DATE_KEY = "delete_date";
    static String CHAT_TYPE_KEY = "chat_type";

    private SelfDeleteRequest() {
    }

    String getChatId() {
        return chatId;
    }

    ChatType getChatType() {
        return chatType;
    }

    long remainingDelay() {
        // Clamped at zero so that a past date schedules the job immediately: a deleteDate 5,000 ms
        // ahead gives 5,000, and one already past gives 0.
        return Math.max(deleteDate - new Date().getTime(), 0L);
    }

    long getDeleteDate() {
        return deleteDate;
    }

    String getMessageId() {
        return messageId;
    }

    public static SelfDeleteRequest fromData(Data data) {
        SelfDeleteRequest selfDeleteRequest = new SelfDeleteRequest();

        selfDeleteRequest.messageId = data.getString(ID_KEY);
        selfDeleteRequest.chatId = data.getString(CHAT_ID_KEY);
        // A missing date reads as 0, which makes remainingDelay 0 and makes the worker treat the
        // request as due.
        selfDeleteRequest.deleteDate = data.getLong(DELETE_DATE_KEY, 0L);
        // Reverses the type.name() value written by toWorkData.
        selfDeleteRequest.chatType = ChatType.valueOf(data.getString(CHAT_TYPE_KEY));

        return selfDeleteRequest;
    }

    public static SelfDeleteRequest fromDeleteRecord(MessageSnapshot messageSnapshot) {
        SelfDeleteRequest selfDeleteRequest = new SelfDeleteRequest();

        selfDeleteRequest.messageId = messageSnapshot.getMessageId();
        // The chat id and the chat type are both taken from the snapshot's text.
        selfDeleteRequest.chatId = messageSnapshot.getText();
        selfDeleteRequest.deleteDate = messageSnapshot.getTimestamp().getTime();
        selfDeleteRequest.chatType = ChatType.fromId(messageSnapshot.getText());

        return selfDeleteRequest;
    }


    @Override
    public Data toWorkData(Data.Builder builder) {
        builder.putString(ID_KEY, messageId);
        builder.putString(CHAT_ID_KEY, chatId);
        builder.putLong(DELETE_DATE_KEY, deleteDate);

        // The stored type is derived again from chatId rather than copied from the chatType field.
        ChatType type = ChatType.fromId(chatId);
        builder.putString(CHAT_TYPE_KEY, type.name());

        return builder.build();
    }

    @Override
    public String getUniqueKey() {
        return messageId + "-sd";
    }

    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) SelfDeleteWorker.class;
    }

    @Override
    public Stanza toStanza() {
        return null;
    }
}
