/*
 * Checks MainActivity's shell under Robolectric. Each test starts the activity through
 * AppTestSupport.start, which runs setup and drains the main looper, then asserts on views.
 * Start-time service calls are checked through log lines that AppTestSupport.logged finds by tag
 * and substring. One test covers the three tabs and those start-time calls. The other covers the
 * order in which back presses are handled.
 */
package com.jallemex.xuegao;

import static com.jallemex.xuegao.AppTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jallemex.xuegao.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

	@Test
	public void startShowsThreeTabsAndRegistersServices() {
		MainActivity activity = AppTestSupport.start().get();

		TabWidget tabs = ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget();
		// Labels are compared in tab order, so reordering the tabs in MainActivity breaks this
		// loop, and each tab must also have an icon drawable.
		assertEquals(3, tabs.getTabCount());
		String[] names = { "我的答案", "搜索答案", "更多" };
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_name)).getText().toString());
			assertNotNull(((ImageView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_icon)).getDrawable());
		}
		assertNotNull(activity.findViewById(R.id.lv_answers));

		// These calls are seen only as log lines under these tags, so each check matches a
		// substring of a logged message, not a call on an object.
		assertTrue(logged("WeChatStandIn", "registerApp"));
		assertTrue(logged("UmengStandIn", "UmengUpdateAgent.silentUpdate"));
		assertTrue(logged("UmengStandIn", "updateOnlineConfig"));
		assertTrue(logged("UmengStandIn", "FeedbackAgent.sync"));
		assertTrue(logged("UmengStandIn", "PushAgent.enable"));
	}

	@Test
	public void backGoesToTheTabViewFirstThenHintsExit() {
		MainActivity activity = AppTestSupport.start().get();
		TextView manage = (TextView) activity.findViewById(R.id.header_btn_manage);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// After the manage click, the first back is consumed by putting the header label back to
		// 管理, with no exit toast. Only the second back shows the exit hint.
		manage.performClick();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("管理", manage.getText().toString());
		assertFalse(ShadowToast.showedToast("再按一次退出程序"));

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(ShadowToast.showedToast("再按一次退出程序"));
	}
}
