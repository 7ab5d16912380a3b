/*
 * Builds Stage objects that switch the chat input area between the system keyboard, an emoticons
 * panel and a media panel. The keyboard stage shows the soft keyboard on start and hides it on
 * stop. The panel stages stop the window from resizing and size the host view to a stored height
 * for the current orientation. On stop they restore resizing and collapse the view to zero height.
 */
package com.cylevel.youchat.keyboard.view;

import android.app.Service;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.cylevel.youchat.state.machine.Stage;
import com.cylevel.youchat.state.counter.CounterStore;
import com.cylevel.youchat.view.imageseditor.DensityUtils;

public class KeyboardControllerFactory {

    public Stage createKeyboardState(final Context context, final IBinder token) {
        return new Stage() {
            // Resolved once when the stage is created; if the service is unavailable, both start
            // and stop do nothing.
            InputMethodManager inputMethodManager = (InputMethodManager) context
                    .getSystemService(Service.INPUT_METHOD_SERVICE);
            @Override
            public void start() {
                if (inputMethodManager == null) {
                    return;
                }
                // toggleSoftInput flips the keyboard's state, so start shows it only when it is
                // currently hidden.
                this.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }

            @Override
            public void stop() {
                if (inputMethodManager == null) {
                    return;
                }
                // The token, captured when the stage is built, identifies the window whose
                // keyboard is hidden.
                this.inputMethodManager.hideSoftInputFromWindow(token, 0);
            }
        };
    }

    public Stage createEmoticonsState(final Window hostWindow, final View hostView) {
        return new Stage() {
            // Each stage gets its own CounterStore, from which the panel height for an orientation
            // is read.
            private CounterStore counterStore = new CounterStore();

            @Override
            public void start() {
                if (hostWindow == null) {
                    return;
                }
                // ADJUST_NOTHING keeps the window from resizing while the panel takes the space
                // the keyboard would occupy.
                hostWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                ViewGroup.LayoutParams layoutParams = hostView.getLayoutParams();
                layoutParams.height = counterStore.getHeight(
                        hostWindow.getContext().getResources().getConfiguration().orientation
                );
                hostView.setLayoutParams(layoutParams);
            }

            @Override
            public void stop() {
                // Unlike start, stop still runs without a window: the soft input mode is restored
                // only when a window exists, but hostView is collapsed either way.
                if (hostWindow != null)
                    hostWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                ViewGroup.LayoutParams layoutParams = hostView.getLayoutParams();
                // Zero dp is zero pixels at any density, so the panel has no height after stop.
                layoutParams.height = DensityUtils.dpToPx(0.0F);
                hostView.setLayoutParams(layoutParams);
            }
        };
    }

    /**
     * Same as createEmoticonsState, except start also makes a GONE hostView visible. stop only
     * collapses it and never hides it again.
     */
    public Stage createMediaState(final Window hostWindow, final View hostView) {
        return new Stage() {
            private CounterStore counterStore = new CounterStore();

            @Override
            public void start() {
                if (hostWindow == null) {
                    return;
                }
                hostWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                ViewGroup.LayoutParams layoutParams = hostView.getLayoutParams();
                layoutParams.height = counterStore.getHeight(
                        hostWindow.getContext().getResources().getConfiguration().orientation
                );
                hostView.setLayoutParams(layoutParams);
                if (hostView.getVisibility() == View.GONE) {
                    hostView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void stop() {
                if (hostWindow != null)
                    hostWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                ViewGroup.LayoutParams layoutParams = hostView.getLayoutParams();
                layoutParams.height = DensityUtils.dpToPx(0.0F);
                hostView.setLayoutParams(layoutParams);
            }
        };
    }
}
