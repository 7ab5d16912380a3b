/*
 * Supplies the ordered list of service links. It prefers the order saved through the local store
 * and falls back to a fixed default order. A stored version below 7 discards any saved order and
 * raises the version, so the defaults show once after such an upgrade. Saving hands the list
 * straight to the local store.
 */
package com.cylevel.youchat.serviceslinks.domain;

import java.util.ArrayList;
import java.util.List;

class DefaultServicesLinksRepository implements ServicesLinksRepository {

    private ServicesLinksLocalStore localStore;
    private ServicesLinksPreferences preferences;

    DefaultServicesLinksRepository( ServicesLinksLocalStore localStore) {
        this.localStore = localStore;
        // The preferences come from the store itself, so the version check and the store's JSON
        // use the same object.
        this.preferences = localStore.getPreferences();
    }

    private List<ServicesLinks> defaultLinks() {
        final List<ServicesLinks> defaultLinks = new ArrayList<>();
        defaultLinks.add(ServicesLinks.ADX);
        defaultLinks.add(ServicesLinks.ADX_MAIL);
        defaultLinks.add(ServicesLinks.A_PAY);
        defaultLinks.add(ServicesLinks.CMLX);
        defaultLinks.add(ServicesLinks.A_SPORTS);
        defaultLinks.add(ServicesLinks.DISCOVER);
        defaultLinks.add(ServicesLinks.E_WALLET);
        defaultLinks.add(ServicesLinks.APP_MART);
        defaultLinks.add(ServicesLinks.REWARDS);
        defaultLinks.add(ServicesLinks.A_BEY);
        defaultLinks.add(ServicesLinks.TUTORIALS);
        defaultLinks.add(ServicesLinks.ADX_APP_MART);
        defaultLinks.add(ServicesLinks.ABEY_SHOP);
        return defaultLinks;
    }

    private boolean isVersionOutdated() {
        final int requiredVersion = 7;

        return preferences.getVersion() < requiredVersion;
    }

    @Override
    public List<ServicesLinks> getLinks() {
        // The JSON is cleared before the version is raised, so a later call finds the version
        // current but the store empty, and again yields the defaults until a list is saved.
        if (isVersionOutdated()) {
            preferences.setLinksJson("");

            preferences.setVersion(7);

            return defaultLinks();
        }

        final List<ServicesLinks> storedLinks = localStore.loadLinks();
        if (storedLinks.isEmpty()) {
            return defaultLinks();
        }

        return storedLinks;
    }

    @Override
    public void saveLinks(List<ServicesLinks> servicesLinks) {
        localStore.saveLinks(servicesLinks);
    }


}
