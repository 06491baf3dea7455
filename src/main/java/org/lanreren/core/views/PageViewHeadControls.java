/*
 * Builds the head banner showing the title, and turns taps on the title and on the share button
 * into messages for a handler the viewer supplies later; the banner also follows the controls
 * toggle.
 */
package org.lanreren.core.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lanreren.R;
import org.lanreren.core.BaseViewerActivity;
import org.lanreren.core.events.TouchListener;

/** The head banner: the title goes back (closes the viewer), the share button shares. */
public class PageViewHeadControls extends LinearLayout implements TouchListener {
	/**
	 * Null until setHandler is called; taps made before then are dropped.
	 */
	private Handler handler;

	public PageViewHeadControls(Context context, String title) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.head_banner, this);
		TextView titleView = (TextView)findViewById(R.id.header_banner_title);
		titleView.setText(title);
		titleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage(BaseViewerActivity.MSG_FINISH_ACTIVITY);
			}
		});
		findViewById(R.id.header_btn_share).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage(BaseViewerActivity.MSG_SHARE);
			}
		});
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * GONE rather than INVISIBLE gives up the banner's space while it is hidden.
	 */
	public void controlsVisibilityChanged(boolean visible) {
		setVisibility(visible ? VISIBLE : GONE);
	}

	private void sendMessage(int what) {
		if (handler != null) {
			// Only the message code is sent; the handler's owner decides what to do with it.
			handler.sendEmptyMessage(what);
		}
	}
}
