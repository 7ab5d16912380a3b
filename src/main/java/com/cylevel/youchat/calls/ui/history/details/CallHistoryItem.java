/*
 * Immutable display values for one call row: the formatted date and duration plus label and icon
 * resource ids; the static setter applies label text and icon to a TextView.
 */
package com.cylevel.youchat.calls.ui.history.details;

import android.databinding.BaseObservable;
import android.widget.TextView;

public class CallHistoryItem extends BaseObservable {

    private final String date, duration;
    private final int labelRes;
    private final int iconRes;

    public CallHistoryItem(String date, String duration, int labelRes, int iconRes) {
        this.date = date;
        this.duration = duration;
        this.iconRes = iconRes;
        this.labelRes = labelRes;
    }
    
    /**
     * Puts the icon on the left at its intrinsic size and clears the top, right and bottom
     * drawables.
     */
    public static void setLabelAndIcon(TextView label, int labelRes, int iconRes) {
        label.setText(labelRes);
        label.setCompoundDrawablesWithIntrinsicBounds(label.getContext().getResources().getDrawable(iconRes), null, null, null);
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public String getDate() {
        return date;
    }

    public String getDuration() {
        return duration;
    }
}
