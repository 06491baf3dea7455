/*
 * Wraps the platform zoom buttons, passing clicks to the zoom model and enabling each button only
 * while the model can still move that way.
 */
package org.lanreren.core.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

import org.lanreren.core.events.ZoomListener;
import org.lanreren.core.models.ZoomModel;

public class PageViewZoomControls extends LinearLayout implements ZoomListener {
	private final ZoomControls controls;
	private final ZoomModel zoomModel;

	public PageViewZoomControls(Context context, final ZoomModel zoomModel) {
		super(context);
		this.zoomModel = zoomModel;
		controls = new ZoomControls(context);
		controls.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomModel.zoomIn();
			}
		});
		controls.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomModel.zoomOut();
			}
		});
		addView(controls);
		// One manual call sets the buttons for the starting zoom; at zoom 1, zoom out starts
		// disabled.
		zoomChanged(zoomModel.getZoom(), zoomModel.getZoom());
	}

	public void zoomChanged(float newZoom, float oldZoom) {
		// Reads the model rather than the arguments, so the initial call works the same way.
		controls.setIsZoomInEnabled(zoomModel.canZoomIn());
		controls.setIsZoomOutEnabled(zoomModel.canZoomOut());
	}
}
