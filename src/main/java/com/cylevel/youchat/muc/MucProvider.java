/*
 * Lazily creates one shared MucRequests and one shared MucRepository and keeps them in static
 * fields, so after the first call every caller of the getters gets the same instances. The
 * repository is built over the main Realm thread, together with the delete scheduler and expired
 * message worker taken from ServiceHolder.
 */
package com.cylevel.youchat.muc;

import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.muc.repository.MucRepository;
import com.cylevel.youchat.muc.repository.realm.RealmChatRepository;
import com.cylevel.youchat.muc.requests.MucRequests;
import com.cylevel.youchat.dto.ServiceHolder;
import com.cylevel.youchat.deletion.scheduler.DeleteScheduler;

public class MucProvider {
    private static MucRepository repository;
    private static MucRequests manager;

    public static MucRequests getManager() {
        if (manager == null)
            manager = new MucRequests();
        return manager;
    }

    public static MucRepository getRepository() {
        if (repository == null) {
            DefaultRealmThread mainThread = RealmThreads.getMainThread();
            RealmChatRepository realmChatRepository = new RealmChatRepository(mainThread);
            DeleteScheduler deleteScheduler = ServiceHolder.getDeleteScheduler();
            // This is a different DeleteScheduler type from the one imported above, so it is
            // written with its full name.
            com.cylevel.youchat.selfdelete.domain.worker.DeleteScheduler expiredMessageWorker = ServiceHolder.getExpiredMessageWorker();
            repository = new MucRepository(realmChatRepository, null, deleteScheduler, expiredMessageWorker);

        }
        return repository;
    }
}
