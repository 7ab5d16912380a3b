package com.cylevel.youchat.muc.view;

import com.cylevel.youchat.muc.MucMember;

import java.util.ArrayList;
import java.util.List;

/**
 * What is known of one group room: its jid (name), its title (avatar), its members and whether the
 * user can still enter it. The repository fills it from the stored room and the server's member
 * lists.
 */
public class MucScanModel {

    private String id;
    private String name;
    private String avatar;
    private List<MucMember> participants = new ArrayList<>();
    private boolean enterable;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public List<MucMember> getParticipants() {
        return participants;
    }

    public void setParticipants(List<MucMember> participants) {
        this.participants = participants;
    }

    public boolean isEnterable() {
        return enterable;
    }

    public void setEnterable(boolean enterable) {
        this.enterable = enterable;
    }
}
