/*
 * Declares the view side paired with Presenter: loading, error and start/stop callbacks.
 */
package com.cylevel.youchat.support.presenter;

public interface ViewContract {
    void showLoading();

    void showError(String message);

    void hideLoading();

    void onStart();
    void onStop();
}
