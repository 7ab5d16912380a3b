/*
 * Wraps the given preferences in a local store and returns the default repository built on that
 * store.
 */
package com.cylevel.youchat.serviceslinks.domain;

public class ServicesLinksRepositoryFactory {

    public ServicesLinksRepository createRepository(ServicesLinksPreferences preferences) {
        final ServicesLinksLocalStore localStore = new ServicesLinksLocalStore(preferences);

        return new DefaultServicesLinksRepository(localStore);
    }
}
