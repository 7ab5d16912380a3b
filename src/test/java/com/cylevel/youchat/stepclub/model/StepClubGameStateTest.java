package com.cylevel.youchat.stepclub.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A game's state comes from the server twice over: as the REST status of the game and as the type
 * of a step club push. Both pick the screen the step club shows.
 */
public class StepClubGameStateTest {

    @Test
    public void restStatusesAndPushTypesGiveTheGamesState() {
        assertEquals(StepClubGameState.JOINED, StepClubGameState.valueOfJsonState("joined"));
        assertEquals(StepClubGameState.STARTED, StepClubGameState.valueOfJsonState("started"));
        assertEquals(StepClubGameState.FINISHED, StepClubGameState.valueOfJsonState("finished"));
        assertEquals(StepClubGameState.ERROR, StepClubGameState.valueOfJsonState("cancelled"));

        assertEquals(StepClubGameState.JOINED, StepClubGameState.valueOfXmppState("join_game"));
        assertEquals(StepClubGameState.STARTED, StepClubGameState.valueOfXmppState("start_game"));
        assertEquals(StepClubGameState.STARTED, StepClubGameState.valueOfXmppState("update_game"));
        assertEquals(StepClubGameState.FINISHED, StepClubGameState.valueOfXmppState("end_game"));
        assertEquals(StepClubGameState.ERROR, StepClubGameState.valueOfXmppState(null));
    }
}
