package org.lanreren.core.events;

/**
 * Each toggle reports the new state.
 */
public interface TouchListener {
	/** A single tap (or the menu key) shows or hides the head and foot controls. */
	void controlsVisibilityChanged(boolean visible);
}
