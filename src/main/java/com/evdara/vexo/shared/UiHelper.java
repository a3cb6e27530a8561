/*
 * Converts density-independent pixels to screen pixels; at density 2.0, 10 dip becomes 20 px.
 */
package com.evdara.vexo.shared;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class UiHelper {
	
	public static float dipToPx(Context context, float dip) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
	}
}
