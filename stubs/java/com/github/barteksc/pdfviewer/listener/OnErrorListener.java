/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnErrorListener (android-pdf-viewer), which is not
 * served here.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {

    /**
     * Called when the document can't be opened or rendered.
     */
    void onError(Throwable t);
}
