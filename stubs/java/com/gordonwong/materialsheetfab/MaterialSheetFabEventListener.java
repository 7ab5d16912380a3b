/*
 * Stand-in for com.gordonwong.materialsheetfab.MaterialSheetFabEventListener (material-sheet-fab;
 * the served AAR needs the arc animator, which is not served, at run time): told when the sheet is
 * about to show and when it has gone.
 */
package com.gordonwong.materialsheetfab;

public abstract class MaterialSheetFabEventListener {

    /**
     * Called before the sheet shows; returning false keeps it hidden.
     */
    public boolean onShowSheet() {
        return true;
    }

    /**
     * Called once the sheet is hidden again.
     */
    public void onSheetHidden() {
    }
}
