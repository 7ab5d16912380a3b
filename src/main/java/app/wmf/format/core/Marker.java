/*
 * Empty interface with no members, so it carries no behaviour.
 */
package app.wmf.format.core;

public abstract interface Marker {}
