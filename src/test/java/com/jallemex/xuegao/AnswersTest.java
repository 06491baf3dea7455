/*
 * Robolectric tests that drive the main activity's answers tab from end to end. They cover
 * searching a local books server and adding results under different network states, reading the
 * saved list back after a restart, and following a download through progress, pause, failure,
 * retry and completion. They also cover cancelling, deleting in manage mode, opening a finished
 * file in the viewer, the first-start guide and sharing. The helpers here play the system download
 * manager's part and reach the list and the request queue; AppTestSupport starts the activity,
 * sets the network and runs the looper.
 */
package com.jallemex.xuegao;

import static com.jallemex.xuegao.AppTestSupport.NO_NETWORK;
import static com.jallemex.xuegao.AppTestSupport.addBook;
import static com.jallemex.xuegao.AppTestSupport.idle;
import static com.jallemex.xuegao.AppTestSupport.idleUntil;
import static com.jallemex.xuegao.AppTestSupport.row;
import static com.jallemex.xuegao.AppTestSupport.setNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.jallemex.xuegao.activity.MainActivity;
import com.jallemex.xuegao.db.DBManager;

import example.books.BooksServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanreren.core.MainViewerActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnswersTest {

	@Before
	public void mountStorage() {
		// Runs before each test, so the emulated environment reports external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void searchResultIsAddedByTheNetworkRule() throws Exception {
		BooksServer server = AppTestSupport.startBooksServer();
		try {
			MainActivity activity = AppTestSupport.start().get();
			((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
			((EditText) activity.findViewById(R.id.search_view_answer)).setText("版");
			// The click sends the query typed above; the wait below runs the looper until five
			// results arrive from the test server.
			activity.findViewById(R.id.btn_search).performClick();
			final ListView results = (ListView) activity.findViewById(R.id.lv_search_result);
			idleUntil(() -> results.getCount() == 5);

			setNetwork(NO_NETWORK);
			// Offline, the tap still adds the book to the list but makes no download request, and
			// two toasts report it.
			results.performItemClick(null, 0, 0);
			idle();
			assertTrue(ShadowToast.showedToast(activity.getString(R.string.tips_network_disconnect)));
			assertTrue(ShadowToast.showedToast(activity.getString(R.string.tips_add_to_download_queue_success)));
			assertEquals(0, downloads(activity).getRequestCount());

			setNetwork(ConnectivityManager.TYPE_WIFI);
			// On WiFi, adding a book starts its download right away.
			results.performItemClick(null, 1, 1);
			idle();
			assertTrue(ShadowToast.showedToast(activity.getString(R.string.tips_network_on_wifi)));
			assertEquals(1, downloads(activity).getRequestCount());

			setNetwork(ConnectivityManager.TYPE_MOBILE);
			results.performItemClick(null, 2, 2);
			idle();
			// On mobile data the book is added without a download, so the count stays at 1.
			assertTrue(ShadowToast.showedToast(activity.getString(R.string.tips_network_on_not_wifi)));
			assertEquals(1, downloads(activity).getRequestCount());

			// Tapping the same result again is rejected as a duplicate, which leaves three rows
			// from the three distinct adds.
			results.performItemClick(null, 2, 2);
			idle();
			assertTrue(ShadowToast.showedToast(activity.getString(R.string.tips_add_to_download_queue_exist)));
			assertEquals(3, answers(activity).getCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void listIsReadBackAfterRestart() {
		// With no network, adding books creates rows without any download requests.
		setNetwork(NO_NETWORK);
		ActivityController<MainActivity> first = AppTestSupport.start();
		addBook(first.get(), "b1", "高等数学");
		addBook(first.get(), "b2", "线性代数");
		// Takes the activity through its teardown, so the second start has to rebuild the list
		// from storage.
		first.pause().stop().destroy();

		MainActivity activity = AppTestSupport.start().get();
		ListView list = answers(activity);
		assertEquals(2, list.getCount());
		assertEquals("线性代数 ", ((TextView) row(list, 1).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void downloadShowsProgressPauseAndCompletion() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		MainActivity activity = AppTestSupport.start().get();
		addBook(activity, "b1", "高等数学");
		// This is the request that the WiFi add queued; its shadow lets the test play the download
		// manager's part.
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(activity).getRequest(0));
		final ListView list = answers(activity);

		request.setTotalSize(10000);
		request.setBytesSoFar(2500);
		request.setStatus(DownloadManager.STATUS_RUNNING);
		// 2500 of 10000 bytes shows as 25%; idleUntil runs the looper until the row catches up.
		idleUntil(() -> "25%".equals(((TextView) row(list, 0).findViewById(R.id.percent)).getText().toString()));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btn_download_cancel).getVisibility());

		request.setStatus(DownloadManager.STATUS_PAUSED);
		idleUntil(() -> row(list, 0).findViewById(R.id.btn_download_start).getVisibility() == View.VISIBLE);

		// The system's completion broadcast for a failed download leaves the row to be started again.
		request.setStatus(DownloadManager.STATUS_FAILED);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		idle();
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btn_download_start).getVisibility());
		// A failed download must leave no file path in the database.
		assertNull(new DBManager(activity).queryAll().get(0).filePath);

		// Restarting queues a second request at index 1, which finishDownload then completes.
		row(list, 0).findViewById(R.id.btn_download_start).performClick();
		File file = finishDownload(activity, shadowOf(downloads(activity).getRequest(1)), 1);
		View row = row(list, 0);
		// A finished row hides both download buttons, and the database stores where the file was
		// saved.
		assertEquals(View.GONE, row.findViewById(R.id.btn_download_start).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.btn_download_cancel).getVisibility());
		assertEquals(file.getPath(), new DBManager(activity).queryAll().get(0).filePath);
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		MainActivity activity = AppTestSupport.start().get();
		addBook(activity, "b1", "高等数学");
		// Marking the request as running is what makes the row show its cancel button.
		shadowOf(downloads(activity).getRequest(0)).setStatus(DownloadManager.STATUS_RUNNING);
		final ListView list = answers(activity);
		idleUntil(() -> row(list, 0).findViewById(R.id.btn_download_cancel).getVisibility() == View.VISIBLE);

		row(list, 0).findViewById(R.id.btn_download_cancel).performClick();
		idle();
		// Cancelling removes the request from the download manager and brings back the start
		// button.
		assertEquals(0, downloads(activity).getRequestCount());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btn_download_start).getVisibility());
	}

	@Test
	public void manageModeDeletesTheCheckedRows() {
		setNetwork(NO_NETWORK);
		MainActivity activity = AppTestSupport.start().get();
		addBook(activity, "b1", "高等数学");
		addBook(activity, "b2", "线性代数");
		addBook(activity, "b3", "大学物理");
		ListView list = answers(activity);
		TextView manage = (TextView) activity.findViewById(R.id.header_btn_manage);

		// Manage mode opens a delete bar popup and shows a checkbox in every row.
		manage.performClick();
		idle();
		PopupWindow deleteBar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TextView deleteText = (TextView) deleteBar.getContentView().findViewById(R.id.tv_delete);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.checkbox).getVisibility());
		row(list, 0).findViewById(R.id.checkbox).performClick();
		row(list, 2).findViewById(R.id.checkbox).performClick();
		// The delete label counts the checked rows: checking rows 0 and 2 gives 2.
		assertEquals("删除(2)", deleteText.getText().toString());

		deleteBar.getContentView().findViewById(R.id.delete_view).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Deleting needs confirmation in a dialog; afterwards only the unchecked b2 remains,
		// manage mode ends and the bar closes.
		dialog.findViewById(R.id.btn_confirm).performClick();
		idle();
		assertEquals(1, list.getCount());
		assertEquals("b2", new DBManager(activity).queryAll().get(0).fileId);
		assertEquals("管理", manage.getText().toString());
		assertFalse(deleteBar.isShowing());

		manage.performClick();
		// While managing, back is consumed by the activity and ends manage mode instead of closing
		// the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("管理", manage.getText().toString());
	}

	@Test
	public void finishedRowOpensTheViewer() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		MainActivity activity = AppTestSupport.start().get();
		addBook(activity, "b1", "高等数学");
		// Gives the request a real three-page file and reports success, so the row can be opened.
		File file = finishDownload(activity, shadowOf(downloads(activity).getRequest(0)), 0);

		ListView list = answers(activity);
		list.performItemClick(row(list, 0), 0, 0);
		// The tap launches the viewer with the file's URI as its data and the book title as an
		// extra.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainViewerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals("高等数学", intent.getStringExtra("title"));

		// setup takes the viewer through create, start and resume; the head shows the file name
		// rather than the title, and the seek bar maximum is the page count minus one.
		MainViewerActivity viewer = Robolectric.buildActivity(MainViewerActivity.class, intent).setup().get();
		assertEquals("b1.djvu", ((TextView) viewer.findViewById(org.lanreren.R.id.header_banner_title)).getText().toString());
		assertEquals(2, ((SeekBar) viewer.findViewById(org.lanreren.R.id.foot_banner_seekbar)).getMax());
	}

	@Test
	public void guideShowsOnFirstStartOnly() {
		AppTestSupport.start();
		// After 500 ms of main-looper time the guide is showing, and a tap on it closes it.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(guide.isShowing());
		guide.getContentView().performClick();
		assertFalse(guide.isShowing());

		AppTestSupport.start();
		// On the second start the latest popup is still not showing after 600 ms.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void shareButtonSendsTheAppPage() {
		MainActivity activity = AppTestSupport.start().get();
		// The results are checked through entries that AppTestSupport.logged finds under two tags:
		// one for the shared link and one for the analytics event with its source.
		activity.findViewById(R.id.header_btn_share).performClick();
		idle();
		assertTrue(AppTestSupport.logged("WeChatStandIn", "link:http://a.app.qq.com/o/simple.jsp?pkgname=com.jallemex.xuegao"));
		assertTrue(AppTestSupport.logged("UmengStandIn", "onEvent share {from=answer_banner}"));
	}

	/** Plays the system's part: the file arrives, the request succeeds, the broadcast goes out. */
	private static File finishDownload(Context context, ShadowDownloadManager.ShadowRequest request, long id) throws Exception {
		// The request's destination URI says where the app expects the file; its parent folders
		// may not exist yet.
		File file = new File(request.getDestination().getPath());
		file.getParentFile().mkdirs();
		// Files.copy fails when the target already exists, so each request can be finished only
		// once.
		Files.copy(AnswersTest.class.getResourceAsStream("/three_pages.djvu"), file.toPath());
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The ID must be the one the app was given for this request, and the caller passes it in.
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
		return file;
	}

	private static ShadowDownloadManager downloads(Context context) {
		// Shadow of the system download manager, whose queued requests the tests read and change.
		return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	private static ListView answers(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.lv_answers);
	}

}
