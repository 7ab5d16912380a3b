/*
 * What the presenter drives: presenter hand-off, attachment check and the source sheet.
 */
package com.cylevel.youchat.calls.ui.controls;

import com.cylevel.youchat.callback2.Callback;

public interface CallScreen extends Callback<CallPresenter> {

    boolean isAttached();

    void collapseSheet();

    void expandSheet();
}
