package com.cylevel.youchat.callback.marker;

/**
 * Marker interface without members.
 */
public interface Marker {
}
