/*
 * Looks up MUC occupants matching a search name.
 */
package com.cylevel.youchat.groupcall.domain.contracts;

import com.cylevel.youchat.message.MucOccupant;

import java.util.List;

public interface ParticipantRepository {
    List<MucOccupant> findParticipants(String searchName);
}
