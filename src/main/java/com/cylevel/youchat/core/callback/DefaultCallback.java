package com.cylevel.youchat.core.callback;

/**
 * A callback with nothing to report: the base of callbacks whose events all have empty defaults.
 */
public abstract class DefaultCallback {
}
