/*
 * Groups GWT handler registrations by the object they were added to, so all handlers of one
 * object, or of every object, can be removed in one call along with their bookkeeping.
 */
package de.dorlevex.relayrpc.client.gui.dnd;

import com.google.gwt.event.shared.HandlerRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects and automates clearing of handlers.
 * 
 * 
 */
public class HandlerRegistrationCollection {

	private Map<Object, List<HandlerRegistration>> registrations =
			new HashMap<Object, List<HandlerRegistration>>();

	public void add(Object source, HandlerRegistration r) {
		List<HandlerRegistration> l = registrations.get(source);
		if (l == null) {
			l = new ArrayList<HandlerRegistration>();
			registrations.put(source, l);
		}
		l.add(r);
	}

	public void clear() {
		for (List<HandlerRegistration> l : registrations.values()) {
			for (HandlerRegistration r : l) {
				r.removeHandler();
			}
		}
		registrations.clear();
	}

	public void clear(Object source) {
		// The key is removed first, so an unknown or already cleared source is a no-op.
		List<HandlerRegistration> l = registrations.remove(source);
		if (l == null) {
			return;
		}
		for (HandlerRegistration r : l) {
			r.removeHandler();
		}
	}
}
