/*
 * Creates one AppConfig when the application object is constructed and returns that same instance
 * from AppConfig() for the life of the process.
 */
package com.jallemex.xuegao.module;

import android.app.Application;

import com.jallemex.xuegao.config.AppConfig;

public class MyApp extends Application {
	private AppConfig mAppConfig;

	public MyApp() {
		mAppConfig = new AppConfig(this);
	}

	public AppConfig AppConfig() {
		return mAppConfig;
	}
}
