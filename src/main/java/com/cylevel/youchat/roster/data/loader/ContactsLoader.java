/*
 * execute returns a LiveData at once and sends the request on the injected executor. It posts one
 * Result: not_ready when there is no roster, true once addContact returns, or the thrown exception
 * wrapped as an error.
 */
package com.cylevel.youchat.roster.data.loader;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.cylevel.youchat.domain.AsyncError;
import com.cylevel.youchat.domain.Result;
import com.cylevel.youchat.roster.manager.RosterManager;

import java.util.concurrent.Executor;

/**
 * Adds a user to the roster and asks for their presence: the friend request.
 */
public class ContactsLoader {
    private Executor executor;
    private RosterManager rosterManager;

    public ContactsLoader(Executor executor, RosterManager rosterManager) {
        this.executor = executor;
        this.rosterManager = rosterManager;
    }

    public LiveData<Result<Boolean>> execute(final String jid) {
        final MutableLiveData<Result<Boolean>> result = new MutableLiveData<>();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (rosterManager.getRoster() == null) {
                    result.postValue(new Result<Boolean>(AsyncError.not_ready()));
                    return;
                }

                // No roster lookup happens first. The jid goes straight to addContact, and any
                // exception it throws is turned into an error result.
                try {
                    rosterManager.addContact(jid);
                    result.postValue(new Result<>(true));
                } catch (Exception e) {
                    result.postValue(new Result<Boolean>(AsyncError.valueOf(e)));
                }
            }
        });

        return result;
    }
}
