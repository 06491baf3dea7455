/*
 * Receives the new and the previous zoom, so receivers can rescale positions.
 */
package org.lanreren.core.events;

public interface ZoomListener {
	void zoomChanged(float newZoom, float oldZoom);
}
