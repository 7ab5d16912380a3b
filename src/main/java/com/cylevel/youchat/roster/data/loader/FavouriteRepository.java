/*
 * execute returns a LiveData at once and does the work on the injected executor. It posts one
 * Result: not_ready when there is no roster, not_found when the jid has no entry, true once
 * setFavorite returns, or the thrown exception wrapped as an error.
 */
package com.cylevel.youchat.roster.data.loader;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.util.Pair;

import com.cylevel.youchat.domain.AsyncError;
import com.cylevel.youchat.domain.Result;
import com.cylevel.youchat.roster.manager.RosterManager;

import java.util.concurrent.Executor;

import org.jivesoftware.smack.roster.RosterEntry;

/**
 * Moves a contact into or out of the roster's Favorites group.
 */
public class FavouriteRepository {
    private Executor executor;
    private RosterManager rosterManager;

    public FavouriteRepository(Executor executor, RosterManager rosterManager) {
        this.executor = executor;
        this.rosterManager = rosterManager;
    }

    /**
     * The pair holds the contact's jid and whether it becomes a favourite. The result is posted
     * once the roster set is sent.
     */
    public LiveData<Result<Boolean>> execute(final Pair<String, Boolean> favourite) {
        final MutableLiveData<Result<Boolean>> result = new MutableLiveData<>();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (rosterManager.getRoster() == null) {
                    result.postValue(new Result<Boolean>(AsyncError.not_ready()));
                    return;
                }

                // The pair's first value is the jid. A jid that is not in the roster ends the call
                // with not_found, before any change is made.
                RosterEntry entry = rosterManager.getRoster().getEntry(favourite.first);
                if (entry == null) {
                    result.postValue(new Result<Boolean>(AsyncError.not_found()));
                    return;
                }

                try {
                    // The pair's second value chooses the direction: true moves the contact into
                    // Favorites and false moves it out.
                    rosterManager.setFavorite(entry, favourite.second);
                    result.postValue(new Result<>(true));
                } catch (Exception e) {
                    result.postValue(new Result<Boolean>(AsyncError.valueOf(e)));
                }
            }
        });

        return result;
    }
}
