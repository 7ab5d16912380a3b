/*
 * Exposes one public constant, VALUE, initialized to null.
 */
package com.cylevel.youchat.api.constants;

public class ConstantsF {
    public final static String VALUE = null;
}
