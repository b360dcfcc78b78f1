/*
 * Image that, for mouse presses, releases, moves, clicks, double clicks, wheel and hover, cancels
 * the browser default and skips the base handling, so handlers for those events are not called;
 * other events pass through.
 */
package de.dorlevex.relayrpc.client.gui;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Image;

public class EventlessImage extends Image {

	public EventlessImage() {
		super();
	}

	public EventlessImage(String url) {
		super(url);
	}

	public EventlessImage(final ImageResource image) {
		super(image);
	}

	@Override
	public void onBrowserEvent(Event event) {
		switch (DOM.eventGetType(event)) {
		case Event.ONMOUSEDOWN:
		case Event.ONMOUSEOVER:
		case Event.ONMOUSEWHEEL:
		case Event.ONDBLCLICK:
		case Event.ONCLICK:
		case Event.ONMOUSEUP:
		case Event.ONMOUSEMOVE:
			DOM.eventPreventDefault(event);
			break;
		default:
			super.onBrowserEvent(event);
		}
	}
}
