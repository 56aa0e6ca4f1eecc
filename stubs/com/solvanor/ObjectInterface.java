/*
 * Stand-in for the native sign-in/hotspot library's base object (not the real library): an object
 * that the library numbers and whose property changes are told to its listeners.
 */
package com.solvanor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ObjectInterface {
	public interface Listener {
		void onPropertyChange(ObjectInterface sender, PROPKEY propKey);
	}

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	SkyLib lib;
	int objectId;

	public int getObjectID() {
		return objectId;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/** Tells the object's own listeners and the library's listeners of a changed property. */
	void changed(PROPKEY key) {
		for (Listener l : listeners)
			l.onPropertyChange(this, key);
		if (lib != null)
			lib.propertyChanged(objectId, key);
	}
}
