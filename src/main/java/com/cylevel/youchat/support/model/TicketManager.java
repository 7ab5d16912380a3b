package com.cylevel.youchat.support.model;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.util.AppPreferences;

/**
 * Static access to the ticket remote source, cache and repository.
 */
public final class TicketManager {
    /**
     * Each getter creates its instance on the first call and returns the same one afterwards; the
     * null check has no synchronization.
     */
    private static TicketRemoteSource remoteSource;
    private static TicketController cache;
    private static TicketRepository repository;

    public static TicketRemoteSource getRemoteSource() {
        if (remoteSource == null) {
            remoteSource = new TicketRemoteSource();
        }
        return remoteSource;
    }

    public static TicketController getCache() {
        if (cache == null) {
            cache = new TicketControllerImpl();
        }
        return cache;
    }

    public static TicketRepository getRepository() {
        if (repository == null) {
            repository = new RealmTicketStore(RealmThreads.getSecondaryThread());
        }
        return repository;
    }

    public static String resolveSenderName(String memberId) {
        // Exact match: an id equal to the current member id resolves to the
        // localized "who_you" string. Other ids are returned unchanged.
        return memberId.equals(AppPreferences.getInstance().getMemberId()) ?
                App.getAppContext().getResources().getString(R.string.who_you) : memberId;
    }
}
