/*
 * Callback for page changes; the index is counted from 0.
 */
package org.lanreren.core.events;

public interface CurrentPageListener {
	void currentPageChanged(int pageIndex);
}
