/*
 * Base document viewer that reads book details from its launching Intent and opens the Intent's
 * data URI with a DecodeService supplied by the subclass. It stacks a DocumentView under ad,
 * header and footer overlays. Page changes flow from CurrentPageModel into SharedPreferences keyed
 * by the URI, so reopening a document resumes on the same page. A main-thread Handler carries
 * finish and share messages and runs a one-time share prompt ten seconds after first opening, and
 * reading time between onResume and onPause goes to MobclickAgent.
 */
package org.lanreren.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jallemex.xuegao.wxapi.WXApi;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.lanreren.R;
import org.lanreren.core.events.CurrentPageListener;
import org.lanreren.core.events.DecodingProgressListener;
import org.lanreren.core.models.CurrentPageModel;
import org.lanreren.core.models.DecodingProgressModel;
import org.lanreren.core.models.TouchModel;
import org.lanreren.core.models.ZoomModel;
import org.lanreren.core.views.PageViewAdContent;
import org.lanreren.core.views.PageViewFootControls;
import org.lanreren.core.views.PageViewHeadControls;
import org.lanreren.core.views.PageViewZoomControls;

public abstract class BaseViewerActivity extends Activity implements DecodingProgressListener, CurrentPageListener {
	private static final int DIALOG_GOTO = 0;
	/**
	 * One preference file holds two values per document URI string: the last page as an int, and,
	 * under the URI plus "_pop_share_dlg", whether the share prompt was already shown.
	 */
	private static final String DOCUMENT_VIEW_STATE_PREFERENCES = "DjvuDocumentViewState";
	private static final int MENU_EXIT = 0;
	private static final int MENU_GOTO = 1;
	private static final int MENU_FULL_SCREEN = 2;
	/**
	 * Message codes handled by mHandler, which finishes the activity or shares the book.
	 */
	public static final int MSG_FINISH_ACTIVITY = 0x1000;
	public static final int MSG_SHARE = 0x1001;

	private WXApi mWXApi;
	private DecodeService decodeService;
	private DocumentView documentView;
	private CurrentPageModel currentPageModel;
	private ViewerPreferences viewerPreferences;
	private Toast pageNumberToast;
	private Handler mHandler;
	private String mTitle;
	private String mDesc;
	private String mAuthor;
	private String mPublishing;
	private TouchModel mTouchModel;

	/**
	 * Low 32 bits of the millisecond clock at onResume. onPause casts the difference back to int,
	 * which cancels the truncation, so durations under about 24.8 days come out right.
	 */
	private int mBookReadingStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = getIntent().getStringExtra("title");
		mDesc = getIntent().getStringExtra("desc");
		mAuthor = getIntent().getStringExtra("author");
		mPublishing = getIntent().getStringExtra("publishing");

		mWXApi = new WXApi(this);
		mWXApi.registerToWX();

		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_FINISH_ACTIVITY:
					BaseViewerActivity.this.finish();
					break;
				case MSG_SHARE:
					mWXApi.sendWebPage(mTitle, mAuthor, mPublishing);
					break;
				default:
					break;
				}
			}
		};

		initDecodeService();

		ZoomModel zoomModel = new ZoomModel();
		DecodingProgressModel progressModel = new DecodingProgressModel();
		mTouchModel = new TouchModel();
		progressModel.addEventListener(this);
		currentPageModel = new CurrentPageModel();
		currentPageModel.addEventListener(this);
		documentView = new DocumentView(this, zoomModel, progressModel, currentPageModel, mTouchModel);
		documentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		zoomModel.addEventListener(documentView);
		decodeService.setContentResolver(getContentResolver());
		decodeService.setContainerView(documentView);
		documentView.setDecodeService(decodeService);
		// The service gets its resolver and container view before open, which loads the document
		// at the Intent's data URI.
		decodeService.open(getIntent().getData());

		viewerPreferences = new ViewerPreferences(this);
		final FrameLayout frameLayout = createMainContainer();
		// FrameLayout draws later children on top, so the ad, header and footer overlay the page
		// view in that order.
		frameLayout.addView(documentView);
		frameLayout.addView(createAdContent());
		frameLayout.addView(createHeadControls(mTouchModel));
		frameLayout.addView(createFootControls(mTouchModel));
		// Must run before setContentView, since Android accepts requestFeature only before the
		// window's content is set.
		setFullScreen();
		setContentView(frameLayout);
		final SharedPreferences prefs = getSharedPreferences(DOCUMENT_VIEW_STATE_PREFERENCES, MODE_PRIVATE);
		final String fileUri = getIntent().getData().toString();
		// Resumes at the page saved by saveCurrentPage for this URI, or at page 0 for a document
		// never opened.
		documentView.goToPage(prefs.getInt(fileUri, 0));
		documentView.showDocument();
		viewerPreferences.addRecent(getIntent().getData());

		// Offer sharing once per document, ten seconds after it is opened
		boolean bPop = prefs.getBoolean(fileUri + "_pop_share_dlg", false);
		// The shown flag is written only when the delayed task runs. If onDestroy removes the task
		// first, the prompt is offered again on the next opening.
		if (!bPop) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SharedPreferences prefs = getSharedPreferences(DOCUMENT_VIEW_STATE_PREFERENCES, MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean(getIntent().getData().toString() + "_pop_share_dlg", true);
					edit.commit();
					showShareConfirmDialog();
				}
			}, 10 * 1000);
		}
	}

	@Override
	protected void onDestroy() {
		decodeService.recycle();
		decodeService = null;
		// Drops the pending share prompt and any queued finish or share messages so none runs
		// after the activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		mWXApi.unregisterFromWX();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBookReadingStart = (int)System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The cast applies to the millisecond difference before the integer division, so 5999 ms
		// of reading gives a duration of 5 seconds.
		int duration = (int)(System.currentTimeMillis() - mBookReadingStart) / 1000;
		Map<String, String> bookReadingProperty = new HashMap<String, String>();
		bookReadingProperty.put("title", mTitle+" "+mDesc);
		bookReadingProperty.put("author", mAuthor);
		bookReadingProperty.put("publishing", mPublishing);
		MobclickAgent.onEventValue(this, "book_reading", bookReadingProperty, duration);
	}

	public void decodingProgressChanged(final int currentlyDecoding) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Runs on the UI thread, so callers on other threads can report progress. A count
				// of 0 is sent as 10000; any other count is sent as is.
				getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, currentlyDecoding == 0 ? 10000 : currentlyDecoding);
			}
		});
	}

	public void currentPageChanged(final int pageIndex) {
		// Saves on every page change; the page stored is read back from documentView, not taken
		// from pageIndex.
		saveCurrentPage();
	}

	private String getTitleName() {
		// Last segment of the data URI's path, used for the window title and the header controls.
		return getIntent().getData().getLastPathSegment();
	}

	private void setWindowTitle(String titleName) {
		getWindow().setTitle(titleName);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setWindowTitle(getTitleName());
	}

	private void setFullScreen() {
		// Full screen drops the title bar; otherwise the window asks for the indeterminate
		// progress feature that decodingProgressChanged updates.
		if (viewerPreferences.isFullScreen()) {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		}
	}

	private PageViewZoomControls createZoomControls(ZoomModel zoomModel) {
		PageViewZoomControls controls = new PageViewZoomControls(this, zoomModel);
		controls.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		zoomModel.addEventListener(controls);
		return controls;
	}

	private PageViewHeadControls createHeadControls(TouchModel touchModel) {
		PageViewHeadControls controls = new PageViewHeadControls(this, getTitleName());
		controls.setGravity(Gravity.TOP);
		// Hands the header mHandler, whose handleMessage finishes the activity on
		// MSG_FINISH_ACTIVITY and shares the book on MSG_SHARE.
		controls.setHandler(mHandler);
		touchModel.addEventListener(controls);
		return controls;
	}

	private PageViewFootControls createFootControls(TouchModel touchModel) {
		PageViewFootControls controls = new PageViewFootControls(this, documentView);
		controls.setGravity(Gravity.BOTTOM);
		touchModel.addEventListener(controls);
		currentPageModel.addEventListener(controls);
		return controls;
	}

	private PageViewAdContent createAdContent() {
		PageViewAdContent adContent = new PageViewAdContent(this);
		adContent.setGravity(Gravity.BOTTOM);
		return adContent;
	}

	private FrameLayout createMainContainer() {
		return new FrameLayout(this);
	}

	private void initDecodeService() {
		if (decodeService == null) {
			decodeService = createDecodeService();
		}
	}

	protected abstract DecodeService createDecodeService();

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void saveCurrentPage() {
		SharedPreferences prefs = getSharedPreferences(DOCUMENT_VIEW_STATE_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(getIntent().getData().toString(), documentView.getCurrentPage());
		edit.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key only toggles the touch model's single-tap state; returning false keeps
		// Android from showing an options menu.
		mTouchModel.toggleSingleTap();
		return false;
	}

	private void setFullScreenMenuItemText(MenuItem fullScreen) {
		fullScreen.setTitle("Full screen " + (fullScreen.isChecked() ? "on" : "off"));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EXIT:
			System.exit(0);
			return true;
		case MENU_GOTO:
			showDialog(DIALOG_GOTO);
			return true;
		case MENU_FULL_SCREEN:
			item.setChecked(!item.isChecked());
			setFullScreenMenuItemText(item);
			viewerPreferences.setFullScreen(item.isChecked());
			// The new full-screen choice is saved and the activity restarted, because window
			// features are set only in onCreate through setFullScreen.
			finish();
			startActivity(getIntent());
			return true;
		}
		return false;
	}

	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_GOTO:
			return new GoToPageDialog(this, documentView, decodeService);
		}
		return null;
	}

	protected void showShareConfirmDialog() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setCancelable(false);
		dlg.show();
		Window window = dlg.getWindow();
		// The custom layout replaces the window content after show(), and must contain the
		// btn_confirm button looked up next.
		window.setContentView(R.layout.dialog_share_confirm);
		Button btnConfirm = (Button)window.findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs a share event tagged as coming from the automatic prompt, then posts
				// MSG_SHARE so the share runs in handleMessage. The dialog closes either way.
				if (mHandler != null) {
					Map<String, String> shareProperty = new HashMap<String, String>();
					shareProperty.put("from", "vud_auto_pop");
					MobclickAgent.onEvent(BaseViewerActivity.this, "share", shareProperty);
					mHandler.sendEmptyMessage(BaseViewerActivity.MSG_SHARE);
				}
				dlg.dismiss();
			}
		});
	}
}
