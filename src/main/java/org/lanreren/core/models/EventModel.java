package org.lanreren.core.models;

import java.util.ArrayList;
import java.util.List;

/** Holds the listeners of a model; the models notify them on the UI thread. */
public abstract class EventModel<T> {
	protected final List<T> listeners = new ArrayList<T>();

	public void addEventListener(T listener) {
		// A listener added twice hears each event twice.
		listeners.add(listener);
	}
}
