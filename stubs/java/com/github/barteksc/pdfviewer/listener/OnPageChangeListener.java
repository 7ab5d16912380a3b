/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnPageChangeListener (android-pdf-viewer), which is not
 * served here.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

    /**
     * Called when another page (0-based) is shown.
     */
    void onPageChanged(int page, int pageCount);
}
