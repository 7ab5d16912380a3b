/*
 * Callback that receives a newly measured keyboard height and the orientation it was measured in.
 */
package com.cylevel.youchat.keyboard.view;

public interface KeyboardHeightListener {
    void onKeyboardSizeChanged(int height, int orientation);
}
