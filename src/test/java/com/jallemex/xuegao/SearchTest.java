/*
 * Exercises the search tab against a local books server. setUp starts the server, which also
 * points the JVM HTTP proxy at it, starts MainActivity and switches to tab 1; tearDown stops the
 * server. Suggestions first show three bundled entries and later five from the server, which are
 * saved to latest_books.xml. Searches type into the box, click search and poll the result list
 * with idleUntil, because results arrive only after later looper work. The help screen is checked
 * for its title rule, its logged event and its closing.
 */
package com.jallemex.xuegao;

import static com.jallemex.xuegao.AppTestSupport.idle;
import static com.jallemex.xuegao.AppTestSupport.idleUntil;
import static com.jallemex.xuegao.AppTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jallemex.xuegao.activity.HelpActivity;
import com.jallemex.xuegao.activity.MainActivity;

import example.books.BooksServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Started in setUp and stopped in tearDown. searchShowsResultsOrTheHelpLink also stops it
	 * partway through so that its last search fails.
	 */
	private BooksServer mServer;
	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		mServer = AppTestSupport.startBooksServer();
		mActivity = AppTestSupport.start().get();
		((TabHost) mActivity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void suggestionsComeFromTheBundledListThenTheServer() throws Exception {
		final ListView suggestions = (ListView) mActivity.findViewById(R.id.lv_search_recomment);
		// The bundled list arrives first with three entries. Polling is needed because the count
		// changes only after posted work runs.
		idleUntil(() -> suggestions.getCount() == 3);
		assertEquals("高等数学（第六版）", title(suggestions, 0));

		// Moving the looper clock on two seconds is what lets the server's list replace the
		// bundled one. The first row's title and its update date then differ from the bundled
		// first row.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		idleUntil(() -> suggestions.getCount() == 5);
		assertEquals("大学物理学（第三版）", title(suggestions, 0));
		assertEquals("更新于2014-03-10", ((TextView) row(suggestions, 0).findViewById(R.id.create_date)).getText().toString());
		assertTrue(new File(mActivity.getFilesDir(), "latest_books.xml").exists());

		// A second start, with latest_books.xml already on disk, has to reach five suggestions as
		// well.
		MainActivity restarted = AppTestSupport.start().get();
		((TabHost) restarted.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		final ListView cached = (ListView) restarted.findViewById(R.id.lv_search_recomment);
		idleUntil(() -> cached.getCount() == 5);
	}

	@Test
	public void searchShowsResultsOrTheHelpLink() throws Exception {
		final ListView results = (ListView) mActivity.findViewById(R.id.lv_search_result);
		// An empty keyword must open no dialog and must leave the results panel hidden.
		search("");
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.GONE, mActivity.findViewById(R.id.search_result).getVisibility());

		search("线性");
		idleUntil(() -> results.getCount() == 1);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.search_result).getVisibility());
		// A dialog was shown while searching, and it must be dismissed once the single result
		// arrives.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("线性代数（第五版） 课后习题答案", title(results, 0));

		// A keyword with no match leaves the list empty and reveals the help link instead.
		search("化学");
		idleUntil(() -> results.getCount() == 0);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tv_link_help).getVisibility());

		((EditText) mActivity.findViewById(R.id.search_view_answer)).setText("");
		// Clearing the box without clicking search switches back from results to suggestions, so
		// the text change alone drives this.
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.search_recomment).getVisibility());
		assertEquals(View.GONE, mActivity.findViewById(R.id.search_result).getVisibility());

		// With the server stopped, the proxied request fails, and the search must end in the
		// network-disconnect toast.
		mServer.stop();
		search("线性");
		idleUntil(() -> ShadowToast.showedToast(mActivity.getString(R.string.tips_network_disconnect)));
	}

	@Test
	public void tappedSuggestionIsSearched() throws Exception {
		final ListView suggestions = (ListView) mActivity.findViewById(R.id.lv_search_recomment);
		final ListView results = (ListView) mActivity.findViewById(R.id.lv_search_result);
		idleUntil(() -> suggestions.getCount() == 3);

		// Tapping row 1 fills the box with its title and runs the search by itself; no search
		// click follows.
		suggestions.performItemClick(row(suggestions, 1), 1, 1);
		assertEquals("线性代数（第五版）", ((EditText) mActivity.findViewById(R.id.search_view_answer)).getText().toString());
		idleUntil(() -> results.getCount() == 1);
	}

	@Test
	public void notFoundLinkOpensHelp() {
		TextView link = (TextView) mActivity.findViewById(R.id.tv_link_help);
		Spanned text = (Spanned) link.getText();
		// The link's text carries a ClickableSpan. The test checks which part of the text it
		// covers and that clicking it starts HelpActivity.
		ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals("点此求助", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());

		spans[0].onClick(link);
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void helpRequestNeedsATitle() {
		((TabHost) mActivity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		ListView mores = (ListView) mActivity.findViewById(R.id.lv_mores);
		// Row 1 of the mores list starts HelpActivity. The recorded intent is then built into a
		// real activity so its submit button can be tested.
		mores.performItemClick(row(mores, 1), 1, mores.getAdapter().getItemId(1));
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		// Submitting with no title shows the no-title toast and keeps the screen open. After a
		// title and author are set, submit logs a help event carrying the title, shows the finish
		// toast and finishes.
		help.findViewById(R.id.btn_help_submit).performClick();
		assertTrue(ShadowToast.showedToast(help.getString(R.string.tips_help_no_title)));
		assertFalse(help.isFinishing());

		((EditText) help.findViewById(R.id.edit_title)).setText("有机化学");
		((EditText) help.findViewById(R.id.edit_author)).setText("邢其毅");
		help.findViewById(R.id.btn_help_submit).performClick();
		assertTrue(AppTestSupport.logged("UmengStandIn", "onEvent help"));
		assertTrue(AppTestSupport.logged("UmengStandIn", "title=有机化学"));
		assertTrue(ShadowToast.showedToast(help.getString(R.string.tips_help_submit_finish)));
		assertTrue(help.isFinishing());
	}

	private void search(String keyword) {
		((EditText) mActivity.findViewById(R.id.search_view_answer)).setText(keyword);
		// Draining the looper runs what the click posted. Callers still poll for results that
		// arrive later.
		mActivity.findViewById(R.id.btn_search).performClick();
		idle();
	}

	private static String title(ListView list, int position) {
		// Reads the title view of the freshly laid-out row, so the text reflects the adapter's
		// current data.
		return ((TextView) row(list, position).findViewById(R.id.title)).getText().toString();
	}
}
