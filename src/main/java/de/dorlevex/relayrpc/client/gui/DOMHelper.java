package de.dorlevex.relayrpc.client.gui;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;

import java.util.ArrayList;
import java.util.List;

public class DOMHelper {

	public static void setWidth(Element e, int width) {
		e.getStyle().setWidth(width, Style.Unit.PX);
	}

	public static void setHeight(Element e, int height) {
		e.getStyle().setHeight(height, Style.Unit.PX);
	}

	/**
	 * Returns all nodes under point (x, y) up to but not including element,
	 * from the deepest (first) to the shallowest (last).
	 */
	public static List<Element> elementsAt(Element element, int x, int y) {
		List<Element> result = new ArrayList<Element>();
		// The point is in viewport coordinates of the page. The list is empty when the point hits
		// element itself or nothing.
		for (Element e = elementFromPoint(x, y);
		e != null && e != element;
		e = DOM.getParent(e)) {
			result.add(e);
		}
		return result;
	}

	private static native Element elementFromPoint(int x, int y) /*-{
		return $doc.elementFromPoint(x, y);
	}-*/;

}
