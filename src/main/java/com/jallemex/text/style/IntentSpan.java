/*
 * A clickable text span that, when tapped, starts its stored Intent through its stored Context. It
 * draws its text in either a fixed color or the paint's own link color, with underlining switched
 * on or off. The shorter constructors chain to the full one, passing -1 for "no fixed color" and
 * false for underline.
 */
package com.jallemex.text.style;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class IntentSpan extends ClickableSpan {
	private final Context mContext;
	private final Intent mIntent;
	private int mLinkColor;
	private boolean mIsUnderline;

	public IntentSpan(Context context, Intent intent, int linkColor, boolean isUnderline) {
		mContext = context;
		mIntent = intent;
		mLinkColor = linkColor;
		mIsUnderline = isUnderline;
	}
	
	public IntentSpan(Context context, Intent intent, int linkColor) {
		this(context, intent, linkColor, false);
	}
	
	public IntentSpan(Context context, Intent intent) {
        this(context, intent, -1, false);
    }

	@Override
	public void onClick(View widget) {
		mContext.startActivity(mIntent);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// -1 is the int form of the ARGB value 0xFFFFFFFF, so passing that color also takes this
		// default-color branch.
		if (mLinkColor == -1) {
		    // obtain color from default settings
		    ds.setColor(ds.linkColor);
		} else
			ds.setColor(mLinkColor);
		// Underline is set on every draw, so when the flag is false the underline ClickableSpan
		// would otherwise draw is turned off.
		ds.setUnderlineText(mIsUnderline);
	}

}
