package com.cylevel.youchat.xmpp.client;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.rosterstore.DirectoryRosterStore;

/**
 * The roster side of the connection that the contact list reads: the roster, its stored copy,
 * and the app's contact group.
 */
public interface RosterConnection {
    Roster getRoster();

    DirectoryRosterStore getRosterStore();

    void addToYouChatGroup(RosterEntry contact) throws SmackException.NotConnectedException;
}
