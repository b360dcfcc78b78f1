/*
 * Detects the start of a drag on registered sources and hands it to the CursorPanel singleton.
 * add() puts targets in a static list and attaches this singleton's mouse and touch handlers to
 * sources, tracking the registrations so remove() can detach them. A left-button press or a touch
 * start records the source and start point and blocks text selection. A later move more than 5
 * pixels away on either axis passes the source and the target list to CursorPanel.startDrag.
 * Release, or a move without the left button, cancels the pending drag.
 */
package de.dorlevex.relayrpc.client.gui.dnd;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.RootPanel;

import de.dorlevex.relayrpc.client.util.PreventSelectionController;

import java.util.ArrayList;

public class DndController implements MouseDownHandler, MouseMoveHandler,
		MouseOutHandler, MouseUpHandler, TouchStartHandler, TouchMoveHandler,
		TouchEndHandler {
	public static final String STYLENAME_SOURCE = "dragdrop-source";

	private static DndController singleton;
	private static ArrayList<DndTarget> targets = new ArrayList<DndTarget>();
	private static HandlerRegistrationCollection registrations =
			new HandlerRegistrationCollection();

	private DndSource lastSource;

	private int startX;
	private int startY;

	public static void add(DndElement element) {
		if (element instanceof DndTarget) {
			final DndTarget target = (DndTarget) element;
			// Inserting at index 0 puts later-added targets first, and CursorPanel checks targets
			// in list order, so the newest target wins where targets overlap.
			targets.add(0, target);
		}
		if (element instanceof DndSource) {
			final DndController singleton = getSingleton();
			final DndSource source = (DndSource) element;
			// Every handler goes to the one singleton, so lastSource and startX/startY are shared
			// by all sources and only one drag can be pending at a time.
			registrations.add(source, source.addMouseDownHandler(singleton));
			registrations.add(source, source.addMouseUpHandler(singleton));
			registrations.add(source, source.addMouseMoveHandler(singleton));
			registrations.add(source, source.addMouseOutHandler(singleton));
			registrations.add(source, source.addTouchStartHandler(singleton));
			registrations.add(source, source.addTouchMoveHandler(singleton));
			registrations.add(source, source.addTouchEndHandler(singleton));
		}
	}

	public static void remove(DndElement element) {
		if (element == null) {
			return;
		}
		if (element instanceof DndSource) {
			final DndSource source = (DndSource) element;
			// Detaches all seven handlers that add() registered for this source.
			registrations.clear(source);
		}
		if (element instanceof DndTarget) {
			targets.remove(element);
		}
	}

	public static DndController getSingleton() {
		if (singleton == null) {
			singleton = new DndController();
		}
		return singleton;
	}

	private DndController() {}

	@Override
	public void onMouseDown(MouseDownEvent event) {
		final Event ce = DOM.eventGetCurrentEvent();
		// Only the left button starts a drag, and the button is read from the current native
		// event.
		if (ce.getButton() != NativeEvent.BUTTON_LEFT) {
			return;
		}
		prepareDrag(
				event.getSource(),
				event.getClientX(),
				event.getClientY());
	}

	private boolean prepareDrag(Object sender, final int x, final int y) {
		lastSource = null;
		if (!(sender instanceof DndSource)) {
			return false;
		}
		DndSource source = (DndSource) sender;
		// A source with null data cannot be dragged; lastSource stays null, so later moves do
		// nothing.
		if (source.getData() == null) {
			return false;
		}
		lastSource = (DndSource) sender;
		startX = x;
		startY = y;
		// Selection stays blocked from the press on, until endDrag() or CursorPanel.cleanup()
		// unplugs it.
		PreventSelectionController.plugIn(RootPanel.get());
		return true;
	}

	private void startDrag(DndSource source) {
		final CursorPanel cursorPanel = CursorPanel.getInstance();
		// The panel gets the live static list, not a copy; CursorPanel.cleanup() later sets its
		// own reference to null.
		cursorPanel.setTargets(targets);
		cursorPanel.setVisible(false);
		cursorPanel.startDrag(source);
	}

	/**
	 * Mouse cursor is moved. When dnd source is dragged around then this
	 * DndController has to start the drag event with the moving cursor. This
	 * method checks the current cursor distance and dnd source triggered this
	 * move.
	 */
	@Override
	public void onMouseMove(MouseMoveEvent mayBeNull) {
		// The handler reads the current native event instead of its parameter, which lets
		// onMouseOut call it with null.
		final Event ce = DOM.eventGetCurrentEvent();
		if (ce.getButton() != NativeEvent.BUTTON_LEFT) {
			lastSource = null;
			return;
		}
		checkDrag(ce.getClientX(), ce.getClientY());
	}

	private void checkDrag(final int x, final int y) {
		if (lastSource == null) {
			return;
		}
		// Threshold in pixels. A move from (10,10) to (14,16) starts a drag because dy is 6, while
		// a move to (15,15) does not.
		final int startDistance = 5;
		if (Math.abs(x - startX) <= startDistance
				&& Math.abs(y - startY) <= startDistance) {
			return;
		}
		final DndSource source = lastSource;
		// Clearing lastSource before starting means later moves during the same press cannot start
		// the drag a second time.
		lastSource = null;
		startDrag(source);
	}

	@Override
	public void onMouseOut(MouseOutEvent event) {
		onMouseMove(null);
	}

	@Override
	public void onMouseUp(MouseUpEvent event) {
		endDrag();
	}

	@Override
	public void onTouchStart(TouchStartEvent event) {
		Touch t = event.getChangedTouches().get(0);
		if (prepareDrag(event.getSource(), t.getClientX(), t.getClientY())) {
			// Propagation is stopped only when a drag was prepared, so enclosing widgets still get
			// touches on sources that have no data.
			event.stopPropagation();
		}
	}

	@Override
	public void onTouchMove(TouchMoveEvent event) {
		Touch t = event.getChangedTouches().get(0);
		checkDrag(t.getClientX(), t.getClientY());
	}

	@Override
	public void onTouchEnd(TouchEndEvent event) {
		endDrag();
	}

	private void endDrag() {
		lastSource = null;
		PreventSelectionController.unplug(RootPanel.get());
	}

	public static ArrayList<DndTarget> getTargets() {
		// Returns a copy, so callers can change it without affecting the registered targets;
		// setTargets, by contrast, installs the caller's own list.
		return new ArrayList<DndTarget>(targets);
	}

	public static void setTargets(ArrayList<DndTarget> t) {
		targets = t;
	}

	public static void clearTargets() {
		targets.clear();
	}

}
