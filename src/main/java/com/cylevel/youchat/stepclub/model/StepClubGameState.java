package com.cylevel.youchat.stepclub.model;

/**
 * Where a step club game stands on this device. The stored record keeps the constant's name.
 * LOCALLY_STARTED is a game the start alarm began before the server said so; SEEN_RESULTS a
 * finished game whose results were shown.
 */
public enum StepClubGameState {
    NONE,
    JOINED,
    LOCALLY_STARTED,
    STARTED,
    FINISHED,
    SEEN_RESULTS,
    ERROR;

    /**
     * The "status" of a game from the REST API: joined, started or finished. Anything else is an
     * error.
     */
    public static StepClubGameState valueOfJsonState(String status) {
        if ("joined".equals(status)) {
            return JOINED;
        }
        if ("started".equals(status)) {
            return STARTED;
        }
        if ("finished".equals(status)) {
            return FINISHED;
        }
        return ERROR;
    }

    /**
     * The "type" of a step club push: join_game, start_game, update_game (steps changed while the
     * game runs) or end_game. Anything else is an error.
     */
    public static StepClubGameState valueOfXmppState(String type) {
        if ("join_game".equals(type)) {
            return JOINED;
        }
        if ("start_game".equals(type) || "update_game".equals(type)) {
            return STARTED;
        }
        if ("end_game".equals(type)) {
            return FINISHED;
        }
        return ERROR;
    }
}
