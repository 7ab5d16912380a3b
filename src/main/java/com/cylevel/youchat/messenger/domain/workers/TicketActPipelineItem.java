/*
 * Describes one support-ticket action for TicketActionsWorker: either posting the ticket or
 * posting a message to it. toWorkData stores the ticket id, message id and action name in work
 * Data, and fromData reads them back under the same keys.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import org.jivesoftware.smack.packet.Stanza;

public class TicketActPipelineItem implements PipelineItem {
    private String ticketId;
    private String messageId;
    private Action action;

    private TicketActPipelineItem() {
    }

    public static final TicketActPipelineItem create(String ticketId, String messageId, Action action) {
        TicketActPipelineItem item = new TicketActPipelineItem();
        item.ticketId = ticketId;
        item.messageId = messageId;
        item.action = action;
        return item;
    }

    /**
     * The stored action name must match a constant exactly, because Action.valueOf throws for any
     * other string, including a missing one.
     */
    static <T extends PipelineItem> T fromData(Data workData) {
        TicketActPipelineItem item = new TicketActPipelineItem();
        item.ticketId = workData.getString("ticket_id");
        item.messageId = workData.getString("message_id");
        item.action = Action.valueOf(workData.getString("ticket_action"));
        return (T) item;
    }

    @Override
    public Data toWorkData(Data.Builder builder) {
        builder.putString("itemType", PipelineItemType.TICKET_ACT.name());
        builder.putString("ticket_id", ticketId);
        builder.putString("message_id", messageId);
        builder.putString("ticket_action", action.name());
        return builder.build();
    }

    /**
     * Keying on the ticket id puts every action for one ticket in the same chain. When scheduled
     * through PipelineScheduler's APPEND policy, posting the ticket and its later messages run in
     * enqueue order.
     */
    @Override
    public String getUniqueKey() {
        return ticketId;
    }

    @Override
    public Stanza toStanza() {
        return null;
    }

    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) TicketActionsWorker.class;
    }

    public String getMessageId() {
        return messageId;
    }

    public Action getAction() {
        return action;
    }

    public String getTicketId() {
        return ticketId;
    }

    public enum Action {
        POST, POST_MESSAGE
    }
}
