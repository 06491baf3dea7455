/*
 * Drives the third tab's list of rows through MainActivity. openMores switches the TabHost to tab
 * 2 and drains the looper so lv_mores is filled. click then calls performItemClick on the row that
 * AppTestSupport.row lays out. Each test checks one row by position: 0 is the auto-download
 * checkbox, 2 opens feedback, 3 forces an update check and 4 opens about. The checkbox test
 * restarts the activity to show the setting outlives it, then adds a book on mobile data and
 * expects one queued download.
 */
package com.jallemex.xuegao;

import static com.jallemex.xuegao.AppTestSupport.idle;
import static com.jallemex.xuegao.AppTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jallemex.xuegao.activity.AboutActivity;
import com.jallemex.xuegao.activity.MainActivity;
import com.umeng.fb.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MoresTest {

	@Test
	public void autoDownloadSettingIsSavedAndUsedOnMobileData() {
		ActivityController<MainActivity> first = AppTestSupport.start();
		CheckBox checkBox = (CheckBox) row(openMores(first.get()), 0).findViewById(R.id.checkbox);
		assertFalse(checkBox.isChecked());
		checkBox.performClick();
		// The first activity is destroyed before the second one starts, so the checked state read
		// below can only come from what was saved, not from the live checkbox.
		first.pause().stop().destroy();

		MainActivity activity = AppTestSupport.start().get();
		assertTrue(((CheckBox) row(openMores(activity), 0).findViewById(R.id.checkbox)).isChecked());
		// Mobile data is set before the book is added, so the saved setting decides whether to
		// download. One request in the shadow DownloadManager shows the download was queued.
		AppTestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE);
		AppTestSupport.addBook(activity, "b1", "高等数学");
		assertEquals(1, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
	}

	@Test
	public void feedbackRowOpensTheFeedbackScreen() {
		MainActivity activity = AppTestSupport.start().get();
		click(openMores(activity), 2);
		assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateRowForcesAnUpdateCheck() {
		MainActivity activity = AppTestSupport.start().get();
		click(openMores(activity), 3);
		assertTrue(AppTestSupport.logged("UmengStandIn", "UmengUpdateAgent.forceUpdate"));
	}

	@Test
	public void aboutRowShowsTheVersion() {
		MainActivity activity = AppTestSupport.start().get();
		click(openMores(activity), 4);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

		// Robolectric only records started activities, so the about screen is built by hand from
		// the recorded intent. The test then checks its version text and that its back button
		// finishes it.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals("V1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		about.findViewById(R.id.btn_back).performClick();
		assertTrue(about.isFinishing());
	}

	private static ListView openMores(MainActivity activity) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		idle();
		return (ListView) activity.findViewById(R.id.lv_mores);
	}

	private static void click(ListView list, int position) {
		// The item id comes from the adapter, so the list's listener gets the same arguments a
		// real tap passes.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		idle();
	}
}
