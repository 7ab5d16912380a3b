/*
 * Static holder that gives every caller the same PipelineScheduler and StanzaItemFactory, building
 * each one on its first request.
 */
package com.cylevel.youchat.messages.paging;

import com.cylevel.youchat.messenger.data.stanzaFactory.StanzaFactoryHolder;
import com.cylevel.youchat.messenger.domain.workers.PipelineScheduler;
import com.cylevel.youchat.messenger.domain.workers.StanzaItemFactory;

/**
 * Lazily creates and keeps single instances of the workers.
 */
public class WorkerProvider {
    private static PipelineScheduler messageWorker;
    private static StanzaItemFactory attachmentWorker;

    public static PipelineScheduler getMessageWorker(){
        if(messageWorker == null)
            messageWorker = new PipelineScheduler();
        return messageWorker;
    }

    public static StanzaItemFactory getAttachmentWorker(){
        if(attachmentWorker == null)
            attachmentWorker = StanzaItemFactory.create(StanzaFactoryHolder.getInstance());
        return attachmentWorker;
    }
}
