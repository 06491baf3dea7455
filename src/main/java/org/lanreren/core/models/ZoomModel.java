/*
 * Holds the zoom factor, moves it in fixed steps between fixed bounds, and tells listeners about
 * each change.
 */
package org.lanreren.core.models;

import org.lanreren.core.events.ZoomListener;

/** Zoom 1 fits the page width to the view. */
public class ZoomModel extends EventModel<ZoomListener> {
	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 3f;
	private static final float STEP = 0.5f;
	private float zoom = MIN_ZOOM;

	public float getZoom() {
		return zoom;
	}

	public boolean canZoomIn() {
		return zoom < MAX_ZOOM;
	}

	public boolean canZoomOut() {
		return zoom > MIN_ZOOM;
	}

	public void zoomIn() {
		// Zoom steps run 1, 1.5, 2, 2.5, 3; clamping keeps the top at 3.
		setZoom(Math.min(zoom + STEP, MAX_ZOOM));
	}

	public void zoomOut() {
		setZoom(Math.max(zoom - STEP, MIN_ZOOM));
	}

	private void setZoom(float newZoom) {
		float oldZoom = zoom;
		// At a bound the clamped value equals the current one, so listeners are not notified.
		if (newZoom == oldZoom) {
			return;
		}
		zoom = newZoom;
		for (ZoomListener listener : listeners) {
			listener.zoomChanged(newZoom, oldZoom);
		}
	}
}
