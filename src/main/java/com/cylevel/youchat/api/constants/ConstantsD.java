/*
 * Exposes VALUE, initialized to null, at three nesting levels: the class, ConstantsDInner and
 * ConstantsDInnerDeep.
 */
package com.cylevel.youchat.api.constants;

public class ConstantsD {
    public final static String VALUE = null;

    public static class ConstantsDInner {
        public final static String VALUE = null;

        public static class ConstantsDInnerDeep {
            public final static String VALUE = null;
        }
    }
}
