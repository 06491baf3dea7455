package org.lanreren.core.models;

import org.lanreren.core.events.TouchListener;

/** Whether the head and foot controls are shown; they start shown. */
public class TouchModel extends EventModel<TouchListener> {
	private boolean controlsVisible = true;

	/**
	 * Every call flips the state and passes the new state to each listener.
	 */
	public void toggleSingleTap() {
		controlsVisible = !controlsVisible;
		for (TouchListener listener : listeners) {
			listener.controlsVisibilityChanged(controlsVisible);
		}
	}
}
