/*
 * Opens MainViewerActivity the way the answers view does: an ACTION_VIEW file Uri plus title,
 * desc, author and publishing extras, on a fresh copy of a three-page DjVu resource. The current
 * page is kept in the DjvuDocumentViewState preferences, keyed by the file Uri string. Each test
 * checks that saved page alongside the DocumentView, the seek bar, the header and the footer. open
 * builds and sets up the activity and then drains the looper. idleFor calls move the clock on for
 * the timed share prompt.
 */
package org.lanreren.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lanreren.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The viewer as AnswersView opens it, on a 3-page DjVu of 60x80, 70x90 and 50x60. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Each test gets a fresh copy in the temporary folder, and the file's Uri string is the key
	 * under which its page is saved.
	 */
	private File book;
	private String uri;

	@Before
	public void setUp() throws IOException {
		book = tmp.newFile("three_pages.djvu");
		InputStream in = getClass().getResourceAsStream("/three_pages.djvu");
		// REPLACE_EXISTING is needed because newFile has already created an empty file at this
		// path.
		Files.copy(in, book.toPath(), StandardCopyOption.REPLACE_EXISTING);
		uri = Uri.fromFile(book).toString();
	}

	private ActivityController<MainViewerActivity> open(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), RuntimeEnvironment.getApplication(), MainViewerActivity.class);
		intent.putExtra("title", "高等数学");
		intent.putExtra("desc", "第六版");
		intent.putExtra("author", "同济大学");
		intent.putExtra("publishing", "高等教育出版社");
		ActivityController<MainViewerActivity> controller = Robolectric.buildActivity(MainViewerActivity.class, intent).setup();
		// Setup alone leaves posted work queued, so the looper is drained before tests read the
		// page or the scroll position.
		idle();
		return controller;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences state() {
		// Mode 0 is Context.MODE_PRIVATE. The viewer writes the current page here, keyed by the
		// file Uri string.
		return RuntimeEnvironment.getApplication().getSharedPreferences("DjvuDocumentViewState", 0);
	}

	private static DocumentView documentView(Activity activity) {
		// The DocumentView is taken as the first child of the content frame's first child, so any
		// change to the viewer layout's nesting breaks this lookup.
		ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
		return (DocumentView)((ViewGroup)content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void j20_opensAtTheSavedPage() {
		// The page is saved before opening. The listener records every value written for this Uri,
		// so the test can show the restore never writes 0 first.
		state().edit().putInt(uri, 2).commit();
		final List<Integer> written = new ArrayList<Integer>();
		SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				if (uri.equals(key)) {
					written.add(prefs.getInt(key, -1));
				}
			}
		};
		state().registerOnSharedPreferenceChangeListener(listener);
		Activity activity = open(book).get();
		// Restoring page 2 never writes page 0 over it first.
		assertFalse(written.contains(0));
		DocumentView view = documentView(activity);
		assertEquals(3, view.getPageCount());
		assertEquals(2, view.getCurrentPage());
		// Pages fill the width: page 2 starts below pages 0 (60x80) and 1 (70x90) and two 4px gaps.
		int width = view.getWidth();
		// With a width of 480, for example, this is 640 + 617 + 8 = 1265, because integer division
		// cuts 617.1 down to 617.
		assertEquals(width * 80 / 60 + width * 90 / 70 + 8, view.getScrollY());
		assertEquals(2, state().getInt(uri, -1));
		// Opening also adds the file to ViewerPreferences under a recent: key. The header shows
		// the file name, not the title extra.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("ViewerPreferences", 0).contains("recent:" + uri));
		assertEquals("three_pages.djvu", ((TextView)activity.findViewById(R.id.header_banner_title)).getText().toString());
	}

	@Test
	public void j21_dragToTheNextPageIsSaved() {
		Activity activity = open(book).get();
		DocumentView view = documentView(activity);
		long t = SystemClock.uptimeMillis();
		// The drag starts at the bottom edge of the middle column and moves up to the top in 50px
		// steps. Each move's time grows with the distance moved, and the up comes at t+5000. About
		// one view height of scroll makes page 1 current, and that page is saved and shown on the
		// seek bar.
		int x = view.getWidth() / 2;
		int bottom = view.getHeight() - 1;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
		for (int y = bottom; y >= 0; y -= 50) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + bottom - y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, x, 0, 0));
		idle();
		assertEquals(1, view.getCurrentPage());
		assertEquals(1, state().getInt(uri, -1));
		assertEquals(1, ((SeekBar)activity.findViewById(R.id.foot_banner_seekbar)).getProgress());
	}

	@Test
	public void j21_seekBarGoesToThePage() {
		Activity activity = open(book).get();
		SeekBar seekBar = (SeekBar)activity.findViewById(R.id.foot_banner_seekbar);
		assertEquals(2, seekBar.getMax());
		// The listener is called directly with fromUser true, as a thumb drag would. The max is
		// the page count minus one, so 2 for three pages.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
		assertEquals(2, documentView(activity).getCurrentPage());
		assertEquals(2, state().getInt(uri, -1));
	}

	@Test
	public void j22_headerBackFinishesAndShareSendsTheBook() {
		Activity activity = open(book).get();
		// Share logs the title extra under the WXAPIFactory tag and leaves the viewer open. The
		// header title then acts as back and finishes the activity.
		activity.findViewById(R.id.header_btn_share).performClick();
		idle();
		assertTrue(ShadowLog.getLogsForTag(WXAPIFactory.TAG).toString().contains("title:高等数学"));
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.header_banner_title).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void j23_sharePromptOnceAfterTenSeconds() {
		// Leaving before the ten seconds pass offers it again on the next open.
		open(book).pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(ShadowDialog.getLatestDialog());
		open(book);
		assertNull(ShadowDialog.getLatestDialog());
		// Only a viewer that stays open for the full ten seconds shows the prompt, which is
		// identified here by its confirm button's text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals("好的，去分享", ((TextView)prompt.findViewById(R.id.btn_confirm)).getText().toString());
		// Once shown, the prompt is not offered again: a later open plus twenty more seconds
		// leaves the same dialog as the latest one.
		open(book);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}

	@Test
	public void j24_menuKeyTogglesTheControls() {
		Activity activity = open(book).get();
		// Head and foot are the grandparents of the title and of the seek bar, the containers that
		// the menu key hides and shows.
		View head = (View)activity.findViewById(R.id.header_banner_title).getParent().getParent();
		View foot = (View)activity.findViewById(R.id.foot_banner_seekbar).getParent().getParent();
		assertEquals(View.VISIBLE, head.getVisibility());
		pressMenuKey(activity);
		assertEquals(View.GONE, head.getVisibility());
		assertEquals(View.GONE, foot.getVisibility());
		pressMenuKey(activity);
		assertEquals(View.VISIBLE, head.getVisibility());
		assertEquals(View.VISIBLE, foot.getVisibility());
	}

	private static void pressMenuKey(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// Both the down and the up events go through the decor view, so the toggle is reached
		// whichever of the two the activity handles.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		idle();
	}

	@Test
	public void j25_readingTimeReportedOnPause() {
		// Pausing alone reports the reading time, logged as a book_reading event value under
		// MobclickAgent.TAG.
		open(book).pause();
		assertTrue(ShadowLog.getLogsForTag(MobclickAgent.TAG).toString().contains("onEventValue book_reading"));
	}

	@Test
	public void notDjvuIsRefused() throws IOException {
		// The file has a .djvu name but plain text contents. The viewer must still open, with zero
		// pages and a toast that mentions Not a DjVu file.
		File text = tmp.newFile("notes.djvu");
		FileOutputStream out = new FileOutputStream(text);
		out.write("just some text".getBytes("UTF-8"));
		out.close();
		Activity activity = open(text).get();
		assertEquals(0, documentView(activity).getPageCount());
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Not a DjVu file"));
	}
}
