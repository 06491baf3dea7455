package org.lanreren.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/** The full-screen flag and the recently opened documents ("recent:" + URI -> time opened). */
public class ViewerPreferences {
	private static final String FULL_SCREEN = "FullScreen";
	private static final String RECENT_PREFIX = "recent:";
	private final SharedPreferences sharedPreferences;

	public ViewerPreferences(Context context) {
		sharedPreferences = context.getSharedPreferences("ViewerPreferences", Context.MODE_PRIVATE);
	}

	/** On by default: the viewer shows the file name in its own head banner. */
	public boolean isFullScreen() {
		return sharedPreferences.getBoolean(FULL_SCREEN, true);
	}

	public void setFullScreen(boolean fullScreen) {
		// commit writes at once and returns after the value is stored.
		sharedPreferences.edit().putBoolean(FULL_SCREEN, fullScreen).commit();
	}

	public void addRecent(Uri uri) {
		// The key is the prefix plus the URI text. Opening the same URI again overwrites its time
		// in milliseconds.
		sharedPreferences.edit().putLong(RECENT_PREFIX + uri, System.currentTimeMillis()).commit();
	}
}
