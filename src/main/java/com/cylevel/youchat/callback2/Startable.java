/*
 * Single-method contract for objects that can be told to start.
 */
package com.cylevel.youchat.callback2;

public interface Startable {
    void start();
}
