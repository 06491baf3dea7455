package com.jallemex.common.utils;

import android.content.Context;

public class DensityUtils {

	/**
	 * Density-independent pixels to pixels, rounded to the nearest pixel.
	 */
	public static int DPtoPixel(Context context, float dp) {
		// Adding 0.5 before truncating rounds: 1.5 dp at density 3 is 4.5, which becomes 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
	}
}
