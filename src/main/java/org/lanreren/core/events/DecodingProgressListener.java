package org.lanreren.core.events;

/**
 * Called on every increase and decrease; 0 means nothing is decoding.
 */
public interface DecodingProgressListener {
	/** currentlyDecoding is the number of pages being decoded now. */
	void decodingProgressChanged(int currentlyDecoding);
}
