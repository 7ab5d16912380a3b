/*
 * Exposes VALUE, initialized to null, on the class and on ConstantsBInner.
 */
package com.cylevel.youchat.api.constants;

public class ConstantsB {
    public final static String VALUE = null;

    public static class ConstantsBInner {
        public final static String VALUE = null;
    }
}
