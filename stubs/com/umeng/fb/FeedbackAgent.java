package com.umeng.fb;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

/**
 * Stand-in for the Umeng feedback SDK, which no registry serves: the feedback service is not here,
 * so calls are logged and the feedback screen is a plain screen that says what it stands for.
 */
public class FeedbackAgent {
	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	public void sync() {
		Log.i(MobclickAgent.TAG, "FeedbackAgent.sync");
	}

	public void startFeedbackActivity() {
		Log.i(MobclickAgent.TAG, "FeedbackAgent.startFeedbackActivity");
		mContext.startActivity(new Intent(mContext, FeedbackActivity.class));
	}
}
