package com.jallemex.xuegao;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.jallemex.xuegao.activity.MainActivity;
import com.jallemex.xuegao.db.DownloadFileInfo;

import example.books.BooksServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the app's start, the host's network, and waiting on the main looper. */
final class AppTestSupport {
	/**
	 * setNetwork takes this as no active network, a null NetworkInfo.
	 */
	static final int NO_NETWORK = -1;

	private AppTestSupport() {
	}

	static ActivityController<MainActivity> start() {
		// setup() runs create, start, post-create, resume and visible; the idle after it runs what
		// those steps posted.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 20 ms give the ten-second ceiling; the sleep lets other threads post their
		// results before the looper is drained again.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		// Checked once more, so a condition that turned true in the last round still passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** The active network: a ConnectivityManager.TYPE_ value, or NO_NETWORK. */
	static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected and available, subtype 0; for NO_NETWORK getActiveNetworkInfo returns null.
		NetworkInfo info = type == NO_NETWORK ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Sends a book to my answers the way a tapped search result does. */
	static void addBook(MainActivity activity, String fileId, String title) {
		DownloadFileInfo info = new DownloadFileInfo();
		info.fileId = fileId;
		info.fileName = fileId + ".djvu";
		info.fileUrl = "http://books.example/files/" + fileId + ".djvu";
		info.title = title;
		// Read by reflection under the name mHandler; renaming that field breaks every caller of
		// addBook.
		Handler handler = ReflectionHelpers.getField(activity, "mHandler");
		handler.obtainMessage(MainActivity.MSG_ADD_DOWNLOAD_FILE, info).sendToTarget();
		// The message is handled only when the looper runs, so the book's effects are in place on
		// return.
		idle();
	}

	/** The row on screen at the position, after laying the list out again with the adapter's data. */
	static View row(ListView list, int position) {
		// Measuring and laying out again makes the ListView build rows for the adapter's current
		// data.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// Child views exist only for visible rows, so a position off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static boolean logged(String tag, String text) {
		// Any message logged under the tag during the whole test counts.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Serves the stand-in books server and points the JVM's HTTP proxy at it. */
	static BooksServer startBooksServer() throws Exception {
		BooksServer server = new BooksServer(BooksServer.CATALOGUE);
		// Only plain-HTTP connections use these properties; nothing here clears them, so they hold
		// for the rest of the JVM.
		System.setProperty("http.proxyHost", "127.0.0.1");
		// start() returns the port the server listens on.
		System.setProperty("http.proxyPort", String.valueOf(server.start()));
		return server;
	}
}
