/*
 * Switches among three stages set through the Builder by tracking an integer state: 0 means no
 * stage is selected, and 1, 2 and 3 select the first, second and third stage. Each setState call
 * runs the stop and start calls for the current and target pair, then records the target. Each
 * stage that a transition touches must have been set on the Builder beforehand.
 */
package com.cylevel.youchat.state.machine;

public class StateMachine {

    public static class Builder {
        /**
         * The builder fills one instance and build returns that same instance, so setters called
         * after build still change it.
         */
        StateMachine machine;

        public Builder() {
            this.machine = new StateMachine();
        }


        public Builder setKeyboardState(Stage stage) {
            machine.first = stage;
            return this;
        }

        public Builder setEmoticonsState(Stage stage) {
            machine.second = stage;
            return this;
        }

        public Builder setMediaState(Stage stage) {
            machine.third = stage;
            return this;
        }

        public StateMachine build() {
            return machine;
        }
    }

    private int state;
    private Stage first, second, third;

    private StateMachine() {
        state = 0;
    }

    public int getState() {
        return state;
    }

    // Stops the stages belonging to the current state and starts the one of the next state.
    // When weak, the running stage is not stopped on the way to state 1.
    private void moveTo(int nextState, boolean weak) {
        // Pairs not listed, including a move to the current state or to a value outside 0 to 3,
        // call no stage but still update the state.
        switch (state) {
            case 0:
                switch (nextState) {
                    case 1:
                        first.start();
                        break;
                    case 2:
                        second.start();
                        break;
                    case 3:
                        third.start();
                        break;
                }
                break;
            case 1:
                switch (nextState) {
                    // Leaving state 1 for state 0 stops all three stages, not just the first.
                    case 0:
                        first.stop();
                        second.stop();
                        third.stop();
                        break;
                    case 2:
                        first.stop();
                        third.stop();
                        second.start();
                        break;
                    case 3:
                        first.stop();
                        second.stop();
                        third.start();
                        break;
                }
                break;
            case 2:
                switch (nextState) {
                    case 0:
                        // Going from 2 to 0 stops the second and first stages and leaves the third
                        // alone.
                        second.stop();
                        first.stop();
                        break;
                    case 1:
                        // When weak is set, going from 2 to 1 starts the first stage while the
                        // second keeps running, so setState(1, true) from state 2 calls only
                        // first.start().
                        if (!weak)
                            second.stop();
                        first.start();
                        break;
                    case 3:
                        second.stop();
                        third.start();
                        break;
                }
                break;
            case 3:
                switch (nextState) {
                    case 0:
                        third.stop();
                        first.stop();
                        break;
                    case 1:
                        if (!weak)
                            third.stop();
                        first.start();
                        break;
                    case 2:
                        third.stop();
                        second.start();
                        break;
                }
                break;
        }
        // The state is assigned after the stage calls, so a stage that throws leaves the previous
        // state in place.
        state = nextState;
    }

    /**
     * For example, setState(2, false) from state 1 calls first.stop(), third.stop() and
     * second.start(), after which getState returns 2.
     */
    public void setState(int targetState, boolean weak) {
        moveTo(targetState, weak);
    }

}
