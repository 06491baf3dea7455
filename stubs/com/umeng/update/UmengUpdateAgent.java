package com.umeng.update;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

/**
 * Stand-in for the Umeng update SDK, which no registry serves: the update service is not here, so
 * calls are logged.
 */
public class UmengUpdateAgent {
	public static void silentUpdate(Context context) {
		Log.i(MobclickAgent.TAG, "UmengUpdateAgent.silentUpdate " + context.getClass().getSimpleName());
	}

	public static void forceUpdate(Context context) {
		Log.i(MobclickAgent.TAG, "UmengUpdateAgent.forceUpdate " + context.getClass().getSimpleName());
	}
}
