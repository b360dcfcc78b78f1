/*
 * Draws drop feedback as a styled panel placed over an element on the root panel: the whole
 * element for POSITION_CENTER, or a 3-pixel strip along the named edge. One static panel is
 * shared, and each call removes the previous one first.
 */
package de.dorlevex.relayrpc.client.gui.dnd;

import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;

public class DndBorderHelper {
	private static final int HIGHLIGHT_WIDTH = 3;

	private static SimplePanel highlightPanel;

	public static void highlight(DndElement target, int position) {
		Element e = target.getElement();
		highlight(e, position);
	}

	public static void highlight(Element e, int position) {
		// Removal comes first, so a null element or a position with no matching case just clears
		// the feedback.
		hideHighlight();
		if (e == null) {
			return;
		}
		final int ex = e.getAbsoluteLeft();
		final int ey = e.getAbsoluteTop();
		final int ew = e.getOffsetWidth();
		final int eh = e.getOffsetHeight();
		switch (position) {
		case DndTarget.POSITION_CENTER:
			showHighlight(ex, ey, ew, eh);
			break;
		case DndTarget.POSITION_LEFT:
			showHighlight(ex, ey, HIGHLIGHT_WIDTH, eh);
			break;
		case DndTarget.POSITION_TOP:
			showHighlight(ex, ey, ew, HIGHLIGHT_WIDTH);
			break;
		case DndTarget.POSITION_RIGHT:
			// Example: an element at x 100 with width 50 gives a strip starting at x 147, flush
			// with its right edge.
			showHighlight(ex + ew - HIGHLIGHT_WIDTH, ey, HIGHLIGHT_WIDTH, eh);
			break;
		case DndTarget.POSITION_BOTTOM:
			showHighlight(ex, ey + eh - HIGHLIGHT_WIDTH, ew, HIGHLIGHT_WIDTH);
			break;
		}
	}

	private static void showHighlight(final int x, final int y, final int w,
			final int h) {
		highlightPanel = new SimplePanel();
		highlightPanel.setStyleName("dragdrop-highlight");
		highlightPanel.setPixelSize(w, h);
		RootPanel.get().add(highlightPanel, x, y);
	}

	private static void hideHighlight() {
		if (highlightPanel != null) {
			RootPanel.get().remove(highlightPanel);
		}
	}
}
