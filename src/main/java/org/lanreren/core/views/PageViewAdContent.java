package org.lanreren.core.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import org.lanreren.R;

/** An empty ad slot: there is no ad service. */
public class PageViewAdContent extends LinearLayout {
	public PageViewAdContent(Context context) {
		super(context);
		// Only the layout is inflated; nothing fills it.
		LayoutInflater.from(context).inflate(R.layout.ad_banner, this);
	}
}
