/*
 * Describes a job that copies media messages, made of a list of message ids, a copy count and a
 * private-chat flag. toWorkData writes these into WorkManager Data, fromData rebuilds them under
 * the same keys, and the item is routed to DuplicateMediaWorker. Instances come only from create
 * or fromData, because the constructor is private.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Stanza;

public class DuplicateMediaPipelineItem implements PipelineItem {
    private List<String> messageIdList;
    private boolean forPrivateChat;
    private int copyCount;

    private DuplicateMediaPipelineItem() {
    }

    public static DuplicateMediaPipelineItem create(List<String> messageIdList, int copyCount, boolean forPrivateChat) {
        DuplicateMediaPipelineItem item = new DuplicateMediaPipelineItem();
        item.messageIdList = messageIdList;
        item.forPrivateChat = forPrivateChat;
        item.copyCount = copyCount;
        return item;
    }

    /**
     * Returns null when the id array is missing, so callers must check. A missing flag falls back
     * to true and a missing count to 1; for example, Data holding only the ids ["a","b"] yields
     * two ids, private chat and one copy.
     */
    public static <T extends PipelineItem> T fromData(Data workData) {
        DuplicateMediaPipelineItem item = new DuplicateMediaPipelineItem();
        String[] msgIdArray = workData.getStringArray("message_id_list");
        if (msgIdArray == null) {
            return null;
        }
        item.messageIdList = Arrays.asList(msgIdArray);
        item.forPrivateChat = workData.getBoolean("for_private_chat", true);
        item.copyCount = workData.getInt("copy_count", 1);

        return (T) item;
    }

    @Override
    public Data toWorkData(Data.Builder builder) {
        builder.putString("itemType", PipelineItemType.DUPLICATE_MEDIA.name());
        builder.putStringArray("message_id_list", messageIdList.toArray(new String[0]));
        builder.putBoolean("for_private_chat", forPrivateChat);
        builder.putInt("copy_count", copyCount);
        return builder.build();
    }

    /**
     * Every duplicate item shares this one key. With the scheduler's APPEND policy, such jobs
     * therefore queue behind each other instead of running in parallel.
     */
    @Override
    public String getUniqueKey() {
        return "forward";
    }

    @Override
    public Stanza toStanza() {
        return null;
    }

    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) DuplicateMediaWorker.class;
    }

    public int getCopyCount() {
        return copyCount;
    }

    public List<String> getMessageIdList() {
        return messageIdList;
    }

    public boolean isForPrivateChat() {
        return forPrivateChat;
    }
}
