/*
 * Holds the current page and notifies its listeners when it changes.
 */
package org.lanreren.core.models;

import org.lanreren.core.events.CurrentPageListener;

public class CurrentPageModel extends EventModel<CurrentPageListener> {
	/**
	 * Starting at -1 makes the first report count as a change, even when it is page 0.
	 */
	private int currentPage = -1;

	/** Listeners hear only real changes. */
	public void setCurrentPage(int page) {
		if (page == currentPage) {
			return;
		}
		currentPage = page;
		for (CurrentPageListener listener : listeners) {
			listener.currentPageChanged(page);
		}
	}
}
