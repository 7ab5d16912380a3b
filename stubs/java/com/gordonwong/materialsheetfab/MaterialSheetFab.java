/*
 * Stand-in for com.gordonwong.materialsheetfab.MaterialSheetFab (material-sheet-fab; the served
 * AAR needs the arc animator, which is not served, at run time). A tap on the button hides it and
 * shows the sheet, growing out of the button, over a dimming overlay; a tap on the overlay hides
 * the sheet and shows the button again.
 */
package com.gordonwong.materialsheetfab;

import android.view.View;

public class MaterialSheetFab<FAB extends View & AnimatedFab> {

    private static final long DURATION = 200;

    private final FAB fab;
    private final View sheet;
    private final View overlay;
    private MaterialSheetFabEventListener eventListener;

    /**
     * The colours are the sheet's and the button's; the views keep the ones they are drawn with.
     */
    public MaterialSheetFab(FAB fab, View sheet, View overlay, int sheetColor, int fabColor) {
        this.fab = fab;
        this.sheet = sheet;
        this.overlay = overlay;
        sheet.setVisibility(View.INVISIBLE);
        overlay.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSheet();
            }
        });
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
            }
        });
    }

    public void setEventListener(MaterialSheetFabEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public boolean isSheetVisible() {
        return sheet.getVisibility() == View.VISIBLE;
    }

    public void showFab() {
        if (!isSheetVisible()) {
            fab.show();
        }
    }

    public void showSheet() {
        if (isSheetVisible() || (eventListener != null && !eventListener.onShowSheet())) {
            return;
        }
        fab.hide();
        overlay.setVisibility(View.VISIBLE);
        sheet.setVisibility(View.VISIBLE);
        sheet.setPivotX(fab.getX() + fab.getWidth() / 2f - sheet.getX());
        sheet.setPivotY(fab.getY() + fab.getHeight() / 2f - sheet.getY());
        sheet.setScaleX(0f);
        sheet.setScaleY(0f);
        sheet.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).start();
    }

    public void hideSheet() {
        hideSheet(true);
    }

    /**
     * Hides the sheet if it shows, and the button.
     */
    public void hideSheetThenFab() {
        if (isSheetVisible()) {
            hideSheet(false);
        } else {
            fab.hide();
        }
    }

    private void hideSheet(final boolean showFab) {
        if (!isSheetVisible()) {
            return;
        }
        overlay.setVisibility(View.GONE);
        sheet.animate().scaleX(0f).scaleY(0f).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                sheet.setVisibility(View.INVISIBLE);
                if (showFab) {
                    fab.show();
                }
                if (eventListener != null) {
                    eventListener.onSheetHidden();
                }
            }
        }).start();
    }
}
