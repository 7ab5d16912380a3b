/*
 * Creates background tasks that share one Realm thread-pool executor and one Realm-backed
 * participant repository, both made in the constructor.
 */
package com.cylevel.youchat.groupcall.domain;

import com.cylevel.youchat.groupcall.domain.contracts.ParticipantRepository;
import com.cylevel.youchat.groupcall.domain.search.FilterUsersTask;
import com.cylevel.youchat.groupcall.domain.search.SearchUsersTask;
import com.cylevel.youchat.groupcall.data.RealmParticipantRepository;
import com.cylevel.youchat.muc.BackgroundLiveTask;

import io.realm.internal.async.RealmThreadPoolExecutor;

public class ViewModelFactory {

    private RealmThreadPoolExecutor executor;
    private ParticipantRepository participants;

    public ViewModelFactory() {
        this.executor = RealmThreadPoolExecutor.newDefaultExecutor();
        this.participants = new RealmParticipantRepository();
    }


    public<T extends BackgroundLiveTask> T create (Class<T> model) {
        // Matches the exact class with equals, so a subclass or any other task type gets null; the
        // cast to T is unchecked.
        if(model.equals(SearchUsersTask.class)) {
            return (T) new SearchUsersTask(executor, participants);
        } else if(model.equals(FilterUsersTask.class)) {
            return (T) new FilterUsersTask(executor);
        }
        return null;
    }
}
