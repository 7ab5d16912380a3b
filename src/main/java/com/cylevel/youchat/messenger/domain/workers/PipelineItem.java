/*
 * Contract that each queued job keeps: which worker class runs it, how it writes itself to Data,
 * its key, and the stanza it sends, which may be null.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import org.jivesoftware.smack.packet.Stanza;

public interface PipelineItem {
    <T extends Class<? extends ListenableWorker>> T getWorkerClass();
    Data  toWorkData(Data.Builder  builder);
    String getUniqueKey();
    org.jivesoftware.smack.packet.Stanza toStanza();
}
