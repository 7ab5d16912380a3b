/*
 * Single-method callback that receives a result of the given type.
 */
package com.cylevel.youchat.callback;

public interface ResultCallback<RES_TYPE> {
    void onResult(RES_TYPE result);
}
