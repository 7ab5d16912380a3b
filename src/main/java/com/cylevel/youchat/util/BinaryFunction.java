/*
 * Function that takes a T and a U and returns an R.
 */
package com.cylevel.youchat.util;

public interface BinaryFunction<T, U, R> {
    R apply(T t, U u);
}
