/*
 * Converts density-independent pixels to pixels and reports camera support, both through the
 * application context.
 */
package com.cylevel.youchat.util;

import android.content.pm.PackageManager;
import android.util.TypedValue;

import com.cylevel.youchat.App;

public final class DeviceUtils {

	/**
	 * At display density 2.0, 16 dp becomes 32 px.
	 */
	public static float dpToPx(final float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				App.getAppContext().getResources().getDisplayMetrics());
	}
	
	public static boolean hasCamera() {
		return App.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
}
