/*
 * Looks up chat room occupants that match a filter string by delegating to a
 * ParticipantRepository, as a BackgroundLiveTask built on the given executor.
 */
package com.cylevel.youchat.groupcall.domain.search;

import com.cylevel.youchat.groupcall.domain.contracts.ParticipantRepository;
import com.cylevel.youchat.message.MucOccupant;
import com.cylevel.youchat.muc.BackgroundLiveTask;

import java.util.List;
import java.util.concurrent.Executor;

public class SearchUsersTask extends BackgroundLiveTask<List<MucOccupant>, String> {
    private ParticipantRepository searcher;

    public SearchUsersTask(Executor executor, ParticipantRepository searcher) {
        super(executor);
        this.searcher = searcher;
    }

    @Override
    protected List<MucOccupant> compute(String filter) {
        // The repository's list is returned as is, with no further filtering here.
        return searcher.findParticipants(filter);
    }
}
