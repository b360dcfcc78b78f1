/*
 * Frame widget without a border that reports each load of its content as an OpenEvent and gives
 * access to the contained document for hit testing, clearing, printing and reading markup. The
 * onload hook is installed on attach and removed on detach, so loads are only reported while the
 * frame is in the page. getDocument turns any failure into null, and getElementById and clear
 * tolerate that by returning null or doing nothing.
 */
package de.dorlevex.relayrpc.client.gui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.FrameElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.HasMouseMoveHandlers;
import com.google.gwt.event.dom.client.HasMouseOutHandlers;
import com.google.gwt.event.dom.client.HasMouseOverHandlers;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.HasOpenHandlers;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Frame;

import java.util.ArrayList;
import java.util.List;

public class IFrame extends Frame implements HasOpenHandlers<IFrame>, HasMouseOverHandlers,
		HasMouseMoveHandlers, HasMouseOutHandlers, HasClickHandlers {

	/**
	 * Creates an empty frame.
	 */
	public IFrame() {
		// Passing null skips setUrl, so the frame starts without a source.
		this(null);
	}

	/**
	 * Creates a frame that displays the resource at the given URL.
	 * 
	 * @param url
	 *            the URL of the frame's contents
	 */
	public IFrame(String url) {
		getFrameElement().setFrameBorder(0);
		if (url != null) {
			setUrl(url);
		}
	}

	public void setScrolling(String scrolling) {
		getFrameElement().setScrolling(scrolling);
	}

	@Override
	protected void onAttach() {
		hook(getElement());
		super.onAttach();
	}

	@Override
	protected void onDetach() {
		unhook(getElement());
		super.onDetach();
	}

	/**
	 * Replaces any existing onload on the element with a function that calls fireLoaded on this
	 * instance, so every completed load fires an OpenEvent.
	 */
	private native void hook(Element element) /*-{
		var instance = this;
		element.onload = function() {
			instance.@de.dorlevex.relayrpc.client.gui.IFrame::fireLoaded()();
		};
	}-*/;

	/**
	 * Clears the handler on detach so the element no longer calls back into a detached widget; a
	 * null element is skipped.
	 */
	private native void unhook(Element element) /*-{
		if (element) {
			element.onload = null;
		}
	}-*/;

	private FrameElement getFrameElement() {
		return (FrameElement) getElement().cast();
	}

	public Document getDocument() {
		// Any exception while reading contentDocument is swallowed and reported as null.
		try {
			return getDocument(getElement());
		} catch (Throwable e) {
			return null;
		}
	}

	private native Document getDocument(Element element) /*-{
		return element.contentDocument;
	}-*/;

	@Override
	public HandlerRegistration addOpenHandler(OpenHandler<IFrame> handler) {
		// Uses addHandler rather than addDomHandler because OpenEvent is a logical event fired by
		// fireLoaded, not a browser event to sink.
		return addHandler(handler, OpenEvent.getType());
	}

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		// Registering a DOM handler also sinks the matching browser event on the frame element.
		return addDomHandler(handler, ClickEvent.getType());
	}

	@Override
	public HandlerRegistration addMouseMoveHandler(MouseMoveHandler handler) {
		return addDomHandler(handler, MouseMoveEvent.getType());
	}

	@Override
	public HandlerRegistration addMouseOutHandler(MouseOutHandler handler) {
		return addDomHandler(handler, MouseOutEvent.getType());
	}

	@Override
	public HandlerRegistration addMouseOverHandler(MouseOverHandler handler) {
		return addDomHandler(handler, MouseOverEvent.getType());
	}

	private void fireLoaded() {
		OpenEvent.fire(this, this);
	}

	public Element getElementById(String id) {
		Document doc = getDocument();
		if (doc == null) {
			return null;
		}
		return doc.getElementById(id).cast();
	}

	/**
	 * Returns all nodes under point (x, y) up to but not including element,
	 * from the deepest (first) to the shallowest (last).
	 */
	public List<Element> elementsAt(Element element, int x, int y) {
		// The point is resolved in the frame's own document, so x and y are relative to the
		// frame's viewport, not the outer page.
		List<Element> result = new ArrayList<Element>();
		for (Element e = elementFromPoint(x, y);
		e != null && e != element;
		e = DOM.getParent(e)) {
			result.add(e);
		}
		return result;
	}

	public Element elementFromPoint(int x, int y) {
		return elementFromPoint(getDocument(), x, y);
	}

	private static native Element elementFromPoint(Document doc, int x, int y) /*-{
		return doc.elementFromPoint(x, y);
	}-*/;

	public void clear() {
		try {
			// Empties the body of the loaded document; any failure, including a null document from
			// getDocument, is ignored.
			getDocument().getBody().setInnerHTML("");
		} catch (Throwable e) {
		}
	}

	@Override
	public void setUrl(String url) {
		// A null URL clears the current content instead of setting the source, so the element
		// keeps its previous address.
		if (url == null) {
			clear();
		} else {
			super.setUrl(url);
		}
	}

	public void print() {
		// Prints only the frame's content, through the print of its own window.
		print(getElement());
	}

	private native void print(Element element) /*-{
		element.contentWindow.print();
	}-*/;

	public String getInnerHTML() {
		return getInnerHTML(getElement());
	}

	private native String getInnerHTML(Element element) /*-{
		return element.contentDocument.body.innerHTML;
	}-*/;
}
