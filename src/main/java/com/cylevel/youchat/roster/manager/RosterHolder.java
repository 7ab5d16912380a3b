package com.cylevel.youchat.roster.manager;

import com.cylevel.youchat.privacy.PrivacyProvider;

//Provides access to the roster manager, vCard service and roster controller.
public class RosterHolder {
    private static VCardService vcardService;
    private static RosterManager rosterManager;
    private static com.cylevel.youchat.roster.RosterManager roster;

    //Returns the shared roster controller, creating it on first use.
    public synchronized static com.cylevel.youchat.roster.RosterManager getRoster() {
        if (roster == null) {
            final RosterManager rosterManager = getRosterManager();
            VCardService vcardService = getVCardManager();
            roster = com.cylevel.youchat.roster.RosterManager.create(vcardService, rosterManager,
                PrivacyProvider.provideComponent());
        }

        return roster;
    }

    //Returns the instance of RosterManager used internally.
    public static RosterManager getRosterManager() {
        if (rosterManager == null) {
            rosterManager = RosterManager.create();
        }

        return rosterManager;
    }

    //Returns the instance of VCardService used internally.
    public static VCardService getVCardManager() {
        if (vcardService == null) {
            vcardService = VCardService.create();
        }

        return vcardService;
    }
}
