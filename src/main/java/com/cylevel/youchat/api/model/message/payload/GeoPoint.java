package com.cylevel.youchat.api.model.message.payload;

/**
 * Content of a silent message as stored in a type 100 row: the row's affiliation and nickname
 * columns.
 */
public class GeoPoint {
    private final String affiliation;
    private final String nickname;

    public GeoPoint(String affiliation, String nickname) {
        this.affiliation = affiliation;
        this.nickname = nickname;
    }
}
