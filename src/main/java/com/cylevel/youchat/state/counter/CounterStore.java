/*
 * Keeps per-index values, offsets and measured flags in static sparse arrays, so every instance
 * shares one set of data.
 */
package com.cylevel.youchat.state.counter;

import android.util.SparseIntArray;

public class CounterStore {

    private static SparseIntArray values = new SparseIntArray();
    private static SparseIntArray flags = new SparseIntArray();
    private static SparseIntArray offsets = new SparseIntArray();


    public static void setOffset(int index, int value) {
        offsets.put(index, value);
    }


    /** Stored value minus the offset registered for the same index. */
    public int getHeight(int index) {
        // Missing entries read as 0: a value of 120 with an offset of 20 gives 100, and an index
        // with no value gives the negative of its offset.
        return values.get(index) - offsets.get(index);
    }

    public void setHeight(int index, int value) {
        values.put(index, value);
    }
    public void setMeasured(int index, boolean flag) {
        flags.put(index, flag ? 1 : 0);
    }     
    public boolean isMeasured(int index) {
        return flags.get(index) == 1;
    }   
}
