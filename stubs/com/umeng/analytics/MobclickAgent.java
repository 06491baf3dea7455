package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Umeng analytics SDK, which no registry serves: the analytics service is not
 * here, so each call is written to the log under the tag {@link #TAG} with its arguments.
 */
public class MobclickAgent {
	/** The one log tag of the Umeng stand-ins. */
	public static final String TAG = "UmengStandIn";

	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "updateOnlineConfig " + context.getClass().getSimpleName());
	}

	public static void openActivityDurationTrack(boolean enable) {
		Log.i(TAG, "openActivityDurationTrack " + enable);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		Log.i(TAG, "onEvent " + eventId + " " + map);
	}

	public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
		Log.i(TAG, "onEventValue " + eventId + " " + map + " " + value);
	}

	public static void onPageStart(String page) {
		Log.i(TAG, "onPageStart " + page);
	}

	public static void onPageEnd(String page) {
		Log.i(TAG, "onPageEnd " + page);
	}
}
