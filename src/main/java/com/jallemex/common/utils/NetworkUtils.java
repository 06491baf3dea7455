/*
 * Answers connectivity questions from the system's active network; both checks share one lookup
 * that yields null when the connectivity service is unavailable, and null counts as offline.
 */
package com.jallemex.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Both checks read ConnectivityManager's active network.
 */
public class NetworkUtils {

	public static boolean isConnectInternet(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWiFiActive(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Mobile data or any other non-WiFi connection returns false even while connected.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
