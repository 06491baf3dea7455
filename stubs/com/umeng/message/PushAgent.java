package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

/**
 * Stand-in for the Umeng push SDK, which no registry serves: the push service is not here, so
 * calls are logged.
 */
public class PushAgent {
	private static PushAgent sInstance;

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent();
		}
		Log.i(MobclickAgent.TAG, "PushAgent.getInstance " + context.getClass().getSimpleName());
		return sInstance;
	}

	public void enable() {
		Log.i(MobclickAgent.TAG, "PushAgent.enable");
	}
}
