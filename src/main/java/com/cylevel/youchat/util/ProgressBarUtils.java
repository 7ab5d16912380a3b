/*
 * Tints a progress bar's indeterminate drawable with the app's colorControlNormal colour; a null
 * bar is ignored.
 */
package com.cylevel.youchat.util;

import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;

public class ProgressBarUtils {

	public static void tintProgressBar(@Nullable ProgressBar aProgressBar) {
		if (aProgressBar == null)
			return;
		int color = ContextCompat.getColor(App.getAppContext(), R.color.colorControlNormal);
		// SRC_IN keeps the drawable's shape and alpha and replaces its colour; the determinate
		// progress drawable is not changed.
		aProgressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

}
