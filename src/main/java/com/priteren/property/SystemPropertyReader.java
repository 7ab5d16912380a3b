/*
 * Abstracts reading a named system property, returning its value as a String.
 */
package com.priteren.property;

public interface SystemPropertyReader {
    String readProperty(String propName);
}
