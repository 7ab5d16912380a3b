/*
 * Generic single-method callback that receives one value of type T.
 */
package com.cylevel.youchat.callback2;

public interface Callback<T> {
    void accept(T t);
}
