/*
 * Describes a call participant by JID and display name.
 */
package com.cylevel.youchat.groupcall.domain;

public interface CallParticipant {
    String getJid();

    String getDisplayName();
}
