/*
 * Stand-in for com.gordonwong.materialsheetfab.AnimatedFab (material-sheet-fab; the served AAR
 * needs the arc animator, which is not served, at run time): a floating action button that
 * MaterialSheetFab can show and hide.
 */
package com.gordonwong.materialsheetfab;

public interface AnimatedFab {

    void show();

    /**
     * Shows the button moved by the given offsets from its place in the layout.
     */
    void show(float translationX, float translationY);

    void hide();
}
