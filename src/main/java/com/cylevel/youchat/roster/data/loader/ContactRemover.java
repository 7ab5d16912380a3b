/*
 * deleteContact returns a LiveData at once and does the work on the injected executor. It posts
 * exactly one Result: not_ready when there is no roster, not_found when the jid has no roster
 * entry, true after the entry is removed, or the thrown exception wrapped as an error.
 */
package com.cylevel.youchat.roster.data.loader;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.cylevel.youchat.domain.AsyncError;
import com.cylevel.youchat.domain.Result;
import com.cylevel.youchat.roster.manager.RosterManager;

import java.util.concurrent.Executor;

import org.jivesoftware.smack.roster.RosterEntry;

/**
 * Removes a contact from the roster, which also ends the presence subscriptions both ways.
 */
public class ContactRemover {
    private Executor executor;
    private RosterManager rosterManager;

    public ContactRemover(Executor executor, RosterManager rosterManager) {
        this.executor = executor;
        this.rosterManager = rosterManager;
    }

    /**
     * postValue is used because the result is set from the executor thread. Observers receive it
     * on the main thread.
     */
    public LiveData<Result<Boolean>> deleteContact(final String jid) {
        final MutableLiveData<Result<Boolean>> result = new MutableLiveData<>();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // With no roster there is nothing to look the jid up in, so the call reports not
                // ready instead of failing.
                if (rosterManager.getRoster() == null) {
                    result.postValue(new Result<Boolean>(AsyncError.not_ready()));
                    return;
                }

                RosterEntry entry = rosterManager.getRoster().getEntry(jid);
                if (entry == null) {
                    result.postValue(new Result<Boolean>(AsyncError.not_found()));
                    return;
                }

                try {
                    rosterManager.removeContact(entry);
                    result.postValue(new Result<>(true));
                } catch (Exception e) {
                    result.postValue(new Result<Boolean>(AsyncError.valueOf(e)));
                }
            }
        });

        return result;
    }
}
