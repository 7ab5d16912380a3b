/*
 * Resends messages the signed-in user left pending. It loads them grouped by key from the
 * PendingSource, wraps each one as a content item from the attachment worker and enqueues each
 * group on the message worker in one batch. It then runs the delete scheduler, and does nothing at
 * all when the device is not signed in.
 */
package com.cylevel.youchat.update;

import com.cylevel.youchat.dto.ServiceHolder;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.PipelineItem;
import com.cylevel.youchat.messenger.domain.workers.PipelineScheduler;
import com.cylevel.youchat.messenger.domain.workers.StanzaItemFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class DefaultPendingSync implements PendingSync {
    private SessionState state;
    private PendingSource source;

    private DefaultPendingSync() {

    }

    static DefaultPendingSync create(SessionState state, PendingSource source) {
        DefaultPendingSync sync = new DefaultPendingSync();
        sync.state = state;
        sync.source = source;
        return sync;
    }

    /**
     * Runs the shared delete scheduler once per sync, after every group has been enqueued, even
     * when nothing was pending.
     */
    private void clearCache() {
        ServiceHolder.getDeleteScheduler().execute();
    }

    @Override
    public void sync() {
        if (!state.isSignedIn()) return;

        PipelineScheduler messageWorker = WorkerProvider.getMessageWorker();
        StanzaItemFactory attachmentWorker = WorkerProvider.getAttachmentWorker();

        Map<String, List<ChatMessage>> pendingMessages = source.loadPending(state.getUserId());

        // The keys serve only for lookup; each group's items keep the list's order.
        for (String key : pendingMessages.keySet()) {
            List<ChatMessage> list = pendingMessages.get(key);
            List<PipelineItem> temp = new ArrayList<>(list.size());
            for (ChatMessage msg : list) {
                PipelineItem attachmentWork = attachmentWorker.createContentItem(msg);
                temp.add(attachmentWork);
            }
            // Groups with no messages are skipped, so enqueueAll never gets an empty list.
            if (!temp.isEmpty()) messageWorker.enqueueAll(temp);
        }
        clearCache();
    }
}
