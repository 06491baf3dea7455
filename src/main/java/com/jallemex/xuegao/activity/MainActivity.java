/*
 * Hosts a three-tab screen (answers, search, more) and starts the app's Umeng and WXApi services.
 * onCreate builds one Volley queue and image loader that the answers and search views share. It
 * then adds three tabs, each tagged with its view class's simple name and each filled on demand by
 * TabFactory. The views created by the factory get mHandler. That handler queues downloads,
 * choosing auto-download from the stored setting and the network state, and it sends WXApi
 * web-page shares. A back press goes first to the current tab's view; if unhandled, a second press
 * within one second ends the process.
 */
package com.jallemex.xuegao.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.jallemex.common.utils.BitmapLruCache;
import com.jallemex.common.utils.DeviceUtils;
import com.jallemex.common.utils.NetworkUtils;
import com.jallemex.xuegao.R;
import com.jallemex.xuegao.db.DownloadFileInfo;
import com.jallemex.xuegao.module.MyApp;
import com.jallemex.xuegao.view.AnswersView;
import com.jallemex.xuegao.view.MoresView;
import com.jallemex.xuegao.view.SearchsView;
import com.jallemex.xuegao.wxapi.WXApi;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.social.UMSocialService;
import com.umeng.fb.FeedbackAgent;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;

public class MainActivity extends FragmentActivity implements
		TabHost.OnTabChangeListener {

	/**
	 * Values of msg.what that mHandler reacts to. MSG_ADD_DOWNLOAD_FILE messages must carry a
	 * DownloadFileInfo in obj, because the handler casts obj to that type.
	 */
	public static final int MSG_ADD_DOWNLOAD_FILE = 1000;
	public static final int MSG_SHARE = 1001;
	public static final int MSG_SHARE_TO_WEIXIN_CIRCLE = 1002;

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Window in milliseconds in which a second back press exits; it is not the toast's display
	 * time, which is LENGTH_LONG.
	 */
	private static final int TOAST_EXIT_LENGTH = 1000;

	private PushAgent mPushAgent;
	private TabHost mTabHost = null;
	private RequestQueue mRequestQueue = null;
	private ImageLoader mImageLoader = null;
	private AnswersView mAnswersView = null;
	private SearchsView mSearchsView = null;
	private MoresView mMoresView = null;

	/**
	 * Time of the last counted back press. Because it starts at 0, the first press is always
	 * outside the window and shows the exit toast.
	 */
	private long mExitKeydownTime = 0;

	private UMSocialService umSocialController;

	private WXApi mWXApi = null;
	/**
	 * Created without a Looper argument, so it runs on the thread that builds the activity, which
	 * is the main thread. Toasts and view calls made here are therefore on the UI thread.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADD_DOWNLOAD_FILE:
				// Download messages that arrive before the answers tab's view exists are dropped
				// silently.
				if (mAnswersView != null) {
					DownloadFileInfo info = (DownloadFileInfo) msg.obj;
					// The stored setting applies only on a non-WiFi connection. With no internet
					// it becomes false, and on WiFi it becomes true. For example, a stored false
					// on mobile data stays false.
					boolean bAutoDownload = ((MyApp) getApplicationContext())
							.AppConfig().isAutoDownloadOnNotWiFi();

					if (!NetworkUtils.isConnectInternet(MainActivity.this)) {
						bAutoDownload = false;
						Toast.makeText(getApplicationContext(),
								R.string.tips_network_disconnect,
								Toast.LENGTH_SHORT).show();
					} else {
						if (NetworkUtils.isWiFiActive(MainActivity.this)) {
							Toast.makeText(getApplicationContext(),
									R.string.tips_network_on_wifi,
									Toast.LENGTH_SHORT).show();
							bAutoDownload = true;
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.tips_network_on_not_wifi,
									Toast.LENGTH_SHORT).show();
						}
					}

					// Each of the three known result codes gets its own toast; any other code
					// shows nothing.
					int retCode = mAnswersView.AddDownloadFile(info,
							bAutoDownload);
					switch (retCode) {
					case AnswersView.ADD_TO_DOWNLOAD_QUEUE_SUCCESS:
						Toast.makeText(getApplicationContext(),
								R.string.tips_add_to_download_queue_success,
								Toast.LENGTH_SHORT).show();
						break;
					case AnswersView.ADD_TO_DOWNLOAD_QUEUE_FAIL:
						Toast.makeText(getApplicationContext(),
								R.string.tips_add_to_download_queue_fail,
								Toast.LENGTH_SHORT).show();
						break;
					case AnswersView.ADD_TO_DOWNLOAD_QUEUE_EXIST:
						Toast.makeText(getApplicationContext(),
								R.string.tips_add_to_download_queue_exist,
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
				break;
			case MSG_SHARE_TO_WEIXIN_CIRCLE:
				mWXApi.sendWebPage();
				break;
			}
		}
	};

	/**
	 * Static, and replaced on every onCreate, so it holds the agent of the most recently created
	 * instance.
	 */
	public static FeedbackAgent feedbackAgent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 向微信贴注册
		mWXApi = new WXApi(MainActivity.this);
		mWXApi.registerToWX();

		// 自动升级
		UmengUpdateAgent.silentUpdate(this);

		// 在线参数配置
		MobclickAgent.updateOnlineConfig(this);

		// 统计
		MobclickAgent.openActivityDurationTrack(false);

		// 反馈意见
		feedbackAgent = new FeedbackAgent(this);
		feedbackAgent.sync();

		// 推送
		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();

		Log.v(TAG, DeviceUtils.getDeviceInfo(this));

		// The queue and loader must exist before the tabs are added. The first addTab makes that
		// tab current, which calls TabFactory at once, and TabFactory reads mImageLoader.
		mRequestQueue = Volley.newRequestQueue(this);
		mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
		setContentView(R.layout.activity_main);

		LayoutInflater inflate = LayoutInflater.from(this);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost found through findViewById must have setup() called before any addTab.
		mTabHost.setup();

		{
			View view = inflate.inflate(R.layout.tab_indicator_view, null);
			final TextView tabName = (TextView) view
					.findViewById(R.id.tab_name);
			tabName.setText(R.string.tab_my_answers);

			final ImageView tabIcon = (ImageView) view
					.findViewById(R.id.tab_icon);
			tabIcon.setImageResource(R.drawable.tab_icon_answers_selector);

			// This tag string is the key that TabFactory and onKeyDown compare against to tell
			// which view a tab holds.
			mTabHost.addTab(mTabHost.newTabSpec(
					AnswersView.class.getSimpleName()).setIndicator(view)
					.setContent(new TabFactory(this)));
		}
		{
			View view = inflate.inflate(R.layout.tab_indicator_view, null);
			final TextView tabName = (TextView) view
					.findViewById(R.id.tab_name);
			tabName.setText(R.string.tab_search_answers);

			final ImageView tabIcon = (ImageView) view
					.findViewById(R.id.tab_icon);
			tabIcon.setImageResource(R.drawable.tab_icon_search_selector);

			mTabHost.addTab(mTabHost.newTabSpec(
					SearchsView.class.getSimpleName()).setIndicator(view)
					.setContent(new TabFactory(this)));
		}
		{
			View view = inflate.inflate(R.layout.tab_indicator_view, null);
			final TextView tabName = (TextView) view
					.findViewById(R.id.tab_name);
			tabName.setText(R.string.tab_more);

			final ImageView tabIcon = (ImageView) view
					.findViewById(R.id.tab_icon);
			tabIcon.setImageResource(R.drawable.tab_icon_mores_selector);

			mTabHost.addTab(mTabHost.newTabSpec(
					MoresView.class.getSimpleName()).setIndicator(view)
					.setContent(new TabFactory(this)));
		}

		mTabHost.setOnTabChangedListener(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the Volley dispatcher threads and undoes the registerToWX done in onCreate.
		mRequestQueue.stop();
		mWXApi.unregisterFromWX();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the current tab's view is asked. Its view has already been built by TabFactory,
			// so the field used below is set.
			String tag = mTabHost.getCurrentTabTag();
			if (tag.equalsIgnoreCase(AnswersView.class.getSimpleName())) {
				if (mAnswersView.onKeyDown(keyCode, event))
					return true;
			} else if (tag
					.equalsIgnoreCase(SearchsView.class.getSimpleName())) {
				if (mSearchsView.onKeyDown(keyCode, event))
					return true;
			} else if (tag.equalsIgnoreCase(MoresView.class.getSimpleName())) {
				if (mMoresView.onKeyDown(keyCode, event))
					return true;
			}

			// Auto-repeat events are ignored. For example, a press at t=5000 shows the toast and
			// records 5000. A press at 5600 (600 ms later) exits, but a press at 6200 (1200 ms
			// later) shows the toast again.
			if (event.getRepeatCount() == 0) {
				if (System.currentTimeMillis() - mExitKeydownTime > TOAST_EXIT_LENGTH) {
					mExitKeydownTime = System.currentTimeMillis();
					Toast.makeText(this, R.string.tips_exit, Toast.LENGTH_LONG)
							.show();
					return true;
				} else {
					// 退出 应用
					System.exit(0);
				}
			}
		}
		// Reached for keys other than back, for repeated back events, and for back events a tab
		// view did not consume.
		return super.onKeyDown(keyCode, event);
	}

	private void showExitDialog() {
		final Dialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_confirm);

		TextView tvTitle = (TextView) window.findViewById(R.id.dialog_title);
		tvTitle.setText(R.string.dialog_exit_title);

		Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
		btnCancel.setText(R.string.dialog_btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		Button btnConfirm = (Button) window.findViewById(R.id.btn_confirm);
		btnConfirm.setText(R.string.dialog_btn_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onTabChanged(String tag) {
		Log.d(TAG, "onTabChanged click " + tag);
	}

	/**
	 * A separate instance is made per tab, but every instance stores its view in the activity's
	 * fields, so those fields stay null until that tab is first shown. An unknown tag returns
	 * null.
	 */
	class TabFactory implements TabHost.TabContentFactory {
		private Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			Log.d(TAG, "createTabContent " + tag);
			LinearLayout view = null;
			if (tag.equalsIgnoreCase(AnswersView.class.getSimpleName())) {
				mAnswersView = new AnswersView(mContext, mImageLoader);
				mAnswersView.setHandler(mHandler);
				view = mAnswersView;
			} else if (tag.equalsIgnoreCase(SearchsView.class.getSimpleName())) {
				mSearchsView = new SearchsView(mContext, mImageLoader);
				mSearchsView.setHandler(mHandler);
				view = mSearchsView;
			} else if (tag.equalsIgnoreCase(MoresView.class.getSimpleName())) {
				mMoresView = new MoresView(mContext);
				view = mMoresView;
			}
			return view;
		}
	}

}
