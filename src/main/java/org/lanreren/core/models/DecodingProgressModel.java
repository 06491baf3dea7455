/*
 * Counts pending decode requests and reports the count to listeners after each change; each
 * increase needs a matching decrease to bring it back to 0.
 */
package org.lanreren.core.models;

import org.lanreren.core.events.DecodingProgressListener;

public class DecodingProgressModel extends EventModel<DecodingProgressListener> {
	private int currentlyDecoding;

	public void increase() {
		currentlyDecoding++;
		notifyListeners();
	}

	public void decrease() {
		currentlyDecoding--;
		notifyListeners();
	}

	private void notifyListeners() {
		for (DecodingProgressListener listener : listeners) {
			listener.decodingProgressChanged(currentlyDecoding);
		}
	}
}
