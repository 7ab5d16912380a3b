package com.cylevel.youchat.state.machine;

/**
 * StateMachine starts and stops each stage as its state changes.
 */
public interface Stage {
    /** Called when the stage is started */
    void start();

    /** Called when the stage is stopped */
    void stop();
}
