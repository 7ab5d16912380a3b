/*
 * Carries a change to the attachment list to subscribers. Type 1 holds a snapshot of the items,
 * and type 0 marks a cleared list, whose items stay null. Only the two package-private factories
 * create instances.
 */
package com.cylevel.youchat.chat.attachments;

import java.util.List;

public class AttachmentEvent {

    private int type;
    private List<AttachmentItem> items;

    private AttachmentEvent() {

    }

    static AttachmentEvent withItems(List<AttachmentItem> items) {
        AttachmentEvent event = new AttachmentEvent();
        event.type = 1;
        event.items = items;
        return event;
    }

    static AttachmentEvent cleared() {
        AttachmentEvent event = new AttachmentEvent();
        event.type = 0;
        return event;
    }

    public List<AttachmentItem> getItems() {
        return items;
    }

    public int getType() {
        return type;
    }
}
