/*
 * Empty marker interface that declares no methods.
 */
package com.cylevel.youchat.privacy;

public interface PrivacyMarker {
}
