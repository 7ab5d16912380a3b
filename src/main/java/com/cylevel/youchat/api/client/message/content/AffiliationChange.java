package com.cylevel.youchat.api.client.message.content;

/**
 * Content of an affiliation message: whose affiliation changed in a group and to what.
 */
public class AffiliationChange {
    private final String nickname;
    private final String affiliation;

    public AffiliationChange(String nickname, String affiliation) {
        this.nickname = nickname;
        this.affiliation = affiliation;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAffiliation() {
        return affiliation;
    }
}
