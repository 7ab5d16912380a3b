/*
 * Presenter contract that the call view accepts; it adds nothing beyond Startable.
 */
package com.cylevel.youchat.calls.ui.call;

import com.cylevel.youchat.callback2.Startable;

interface CallPresenterContract extends Startable {
}
