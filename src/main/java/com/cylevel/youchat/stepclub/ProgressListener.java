/*
 * Callback contract that reports an elapsed duration together with a step count.
 */
package com.cylevel.youchat.stepclub;

public interface ProgressListener {

    void onProgress(long duration, long steps);

}
