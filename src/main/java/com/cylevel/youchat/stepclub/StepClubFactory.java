/*
 * Instances come only through create, and the class holds no state.
 */
package com.cylevel.youchat.stepclub;

public class StepClubFactory {

    private StepClubFactory() {}

    public static StepClubFactory create() {
        return new StepClubFactory();
    }

}
