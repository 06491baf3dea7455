/*
 * Builds the foot banner from its layout and ties its seek bar to the document in both directions:
 * dragging jumps the view, and page reports from the model move the thumb. The banner also hides
 * and shows itself with the controls toggle.
 */
package org.lanreren.core.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.lanreren.R;
import org.lanreren.core.DocumentView;
import org.lanreren.core.events.CurrentPageListener;
import org.lanreren.core.events.TouchListener;

/** The foot banner: a seek bar over the pages that follows the current page. */
public class PageViewFootControls extends LinearLayout implements TouchListener, CurrentPageListener {
	private final SeekBar seekBar;

	public PageViewFootControls(Context context, final DocumentView documentView) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.foot_banner, this);
		seekBar = (SeekBar)findViewById(R.id.foot_banner_seekbar);
		// Seek positions are page indexes counted from 0, so a three-page document gets a maximum
		// of 2 and an empty one gets 0.
		seekBar.setMax(Math.max(documentView.getPageCount() - 1, 0));
		seekBar.setProgress(documentView.getCurrentPage());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Progress set from code also fires this listener, so this check keeps model
				// updates from causing another jump.
				if (fromUser) {
					documentView.goToPage(progress);
				}
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	public void currentPageChanged(int pageIndex) {
		seekBar.setProgress(pageIndex);
	}

	public void controlsVisibilityChanged(boolean visible) {
		setVisibility(visible ? VISIBLE : GONE);
	}
}
