package com.jallemex.common.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceUtils {

	/**
	 * One line of device facts for the log: maker, model, Android release and API level, screen.
	 */
	public static String getDeviceInfo(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Fields are name:value pairs split by spaces, e.g. "... screen:1080x1920 density:3.0".
		return "manufacturer:" + Build.MANUFACTURER + " model:" + Build.MODEL
				+ " release:" + Build.VERSION.RELEASE + " sdk:" + Build.VERSION.SDK_INT
				+ " screen:" + dm.widthPixels + "x" + dm.heightPixels + " density:" + dm.density;
	}
}
