package de.dorlevex.relayrpc.client.gui.dnd;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.HasKeyDownHandlers;
import com.google.gwt.event.dom.client.HasKeyUpHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.RootPanel;

import de.dorlevex.relayrpc.client.util.PreventSelectionController;

import java.util.List;

/**
 * Panel which is used for dragging elements around.
 * 
 */
public class CursorPanel extends FocusPanel implements MouseMoveHandler, MouseUpHandler, KeyDownHandler, KeyUpHandler,
		TouchMoveHandler, TouchEndHandler {

	/**
	 * A target together with the POSITION_* value at which it accepted the pointer.
	 */
	private static class DropPosition {
		public DndTarget target;
		public int position;

		public DropPosition(final DndTarget target, final int position) {
			this.target = target;
			this.position = position;
		}
	}

	private static final String STYLENAME_CURSOR = "dragdrop-cursor";
	private static final String CURSOR_DENY =
			"url( " + GWT.getModuleBaseURL() + "/icons/dnd_deny.cur ), wait";
	private static final String CURSOR_COPY =
			"url( " + GWT.getModuleBaseURL() + "icons/dnd_copy.cur ), move";
	private static final String CURSOR_MOVE =
			"url( " + GWT.getModuleBaseURL() + "icons/dnd_move.cur ), move";

	/**
	 * List of available DND targets.
	 */
	private List<DndTarget> targets;

	/**
	 * Currently dragged source.
	 */
	private DndSource source;

	/**
	 * Data which are dragged.
	 */
	private Object data;

	/**
	 * Whether copy mode is enabled (CTRL) or moving.
	 */
	private boolean copyMode;

	/**
	 * Last target where this element was hovered above.
	 */
	private DndTarget lastTarget;

	/**
	 * Last position where this element was hovered above.
	 */
	private int lastPosition;

	/**
	 * Target position of last mouse event.
	 */
	private DropPosition dropPosition;

	/**
	 * Key down handler registration on the current source, or null.
	 */
	private HandlerRegistration sourceKeyDownRegistration;

	/**
	 * Key up handler registration on the current source, or null.
	 */
	private HandlerRegistration sourceKeyUpRegistration;

	/**
	 * One shared panel, reused for every drag.
	 */
	private static CursorPanel instance;

	/**
	 * Gets singleton.
	 * 
	 * @return drag & drop panel
	 */
	public static CursorPanel getInstance() {
		if (instance == null) {
			instance = new CursorPanel();
		}
		return instance;
	}

	/**
	 * Creates drag&drop panel.
	 */
	private CursorPanel() {
		// Handlers are registered once here, because the same panel serves all later drags.
		setStyleName(STYLENAME_CURSOR);
		addMouseMoveHandler(this);
		addMouseUpHandler(this);
		addKeyDownHandler(this);
		addKeyUpHandler(this);
		addTouchMoveHandler(this);
		addTouchEndHandler(this);
	}

	public void setTargets(final List<DndTarget> targets) {
		this.targets = targets;
	}

	public void onMouseMove(final MouseMoveEvent event) {
		final int x = event.getClientX();
		final int y = event.getClientY();
		dropPosition = checkDragPosition(data, x, y);
		updateCursorAndHighlight(x, y);
	}

	public void onTouchMove(final TouchMoveEvent event) {
		// Only the first changed touch is followed.
		final Touch t = event.getChangedTouches().get(0);
		final int x = t.getClientX();
		final int y = t.getClientY();
		dropPosition = checkDragPosition(data, x, y);
		updateCursorAndHighlight(x, y);
		// Stops the browser from scrolling the page while a touch drag runs.
		event.preventDefault();
	}

	/**
	 * Updates currently highlighted part and displayed cursor.
	 * 
	 * @param x
	 *            client x position of the mouse cursor
	 * @param y
	 *            client y position of the mouse cursor
	 */
	private void updateCursorAndHighlight(final int x, final int y) {
		// Hovering over the source itself counts as no target, so the cursor shows deny and any
		// highlight is cleared.
		if (dropPosition != null && dropPosition.target != source) {
			// Moving to another target clears the old one with position 0 (POSITION_NONE) before
			// the new one is highlighted.
			if (lastTarget != null && dropPosition.target != lastTarget) {
				lastTarget.highlight(DndTarget.POSITION_NONE, x, y);
				lastPosition = DndTarget.POSITION_NONE;
			}
			// The highlight is redrawn only when the position changes, not on every move.
			if (dropPosition.position != lastPosition) {
				dropPosition.target.highlight(dropPosition.position, x, y);
			}
			setCursor(copyMode ? CURSOR_COPY : CURSOR_MOVE);
			lastTarget = dropPosition.target;
			lastPosition = dropPosition.position;
		} else {
			resetLastTarget();
			setCursor(CURSOR_DENY);
		}
	}

	private void resetLastTarget() {
		if (lastTarget != null) {
			lastTarget.highlight(DndTarget.POSITION_NONE, 0, 0);
			lastTarget = null;
			lastPosition = DndTarget.POSITION_NONE;
		}
	}

	public void onMouseUp(final MouseUpEvent event) {
		final int x = event.getClientX();
		final int y = event.getClientY();
		endDrag(x, y);
	}

	/**
	 * @param x
	 *            optional x position which will be reused for the drop, or -1.
	 * @param y
	 *            optional y position which will be reused for the drop, or -1.
	 */
	private void endDrag(final int x, final int y) {
		// Touch end has no coordinates, so -1,-1 reuses the position from the last touch move.
		if (x >= 0 && y >= 0) {
			dropPosition = checkDragPosition(data, x, y);
		}
		if (dropPosition != null && dropPosition.target != source) {
			// Callback order is onBeforeDrop, onDrop with move = !copyMode, then onAfterDrop, and
			// only for an accepting target other than the source.
			source.onBeforeDrop(copyMode, dropPosition.target);
			dropPosition.target.onDrop(
					source,
					data,
					dropPosition.position,
					!copyMode,
					x,
					y);
			source.onAfterDrop(copyMode);
		}
		// Cleanup runs whether or not anything was dropped, and copy mode is reset so the next
		// drag starts as a move.
		cleanup();
		dropPosition = null;
		copyMode = false;
	}

	public void onTouchEnd(final TouchEndEvent event) {
		endDrag(-1, -1);
		event.preventDefault();
	}

	/**
	 * Resets internal variables and hides the panel.
	 */
	public void cleanup() {
		source = null;
		data = null;
		// With targets cleared, startDrag does nothing until setTargets is called again.
		targets = null;
		setFocus(false);
		setVisible(false);
		DOM.setStyleAttribute(RootPanel.get().getElement(), "cursor", "default");
		PreventSelectionController.unplug(RootPanel.get());
		resetLastTarget();
		RootPanel.get().remove(this);
		DOM.releaseCapture(getElement());
		if (sourceKeyDownRegistration != null) {
			sourceKeyDownRegistration.removeHandler();
			sourceKeyDownRegistration = null;
		}
		if (sourceKeyUpRegistration != null) {
			sourceKeyUpRegistration.removeHandler();
			sourceKeyUpRegistration = null;
		}
	}

	public void startDrag(final DndSource source) {
		if (targets == null) {
			return;
		}
		// The panel is added before the data check, so with null data it stays attached but is
		// neither shown nor given capture.
		RootPanel.get().add(this, 0, 0);
		this.source = source;
		data = source.getData();
		if (data == null) {
			return;
		}
		final int width = Window.getClientWidth();
		final int height = Window.getClientHeight();
		// Covering the whole client area and capturing events lets the panel receive every pointer
		// move during the drag.
		setPixelSize(width, height);
		setVisible(true);
		DOM.setCapture(getElement());

		setFocus(true);

		setCursor(CURSOR_DENY);

		// Key handlers also go on the source, so CTRL presses still arrive while the source has
		// focus.
		if (source instanceof HasKeyDownHandlers) {
			HasKeyDownHandlers h = (HasKeyDownHandlers) source;
			sourceKeyDownRegistration = h.addKeyDownHandler(this);
			this.setFocus(true);
		}
		if (source instanceof HasKeyUpHandlers) {
			HasKeyUpHandlers h = (HasKeyUpHandlers) source;
			sourceKeyUpRegistration = h.addKeyUpHandler(this);
			this.setFocus(true);
		}
	}

	private void setCursor(final String cursor) {
		DOM.setStyleAttribute(getElement(), "cursor", cursor);
		// The root gets the cursor too; cleanup sets it back to default.
		DOM.setStyleAttribute(RootPanel.get().getElement(), "cursor", cursor);
	}

	public void onKeyDown(final KeyDownEvent event) {
		if (canCopy()) {
			// CTRL turns on copy mode only when the source allows copying.
			if (event.getNativeKeyCode() == KeyCodes.KEY_CTRL) {
				copyMode = true;
				setCursor(copyMode ? CURSOR_COPY : CURSOR_MOVE);
			}
		}
	}

	public void onKeyUp(final KeyUpEvent event) {
		// Releasing any key returns to move mode.
		copyMode = false;
		setCursor(copyMode ? CURSOR_COPY : CURSOR_MOVE);
	}

	/**
	 * Signals if copy mode can be enabled or not. The source must support
	 * copying to enable copy mode.
	 * 
	 * @return true=can be enabled, false=cannot be enabled
	 */
	private boolean canCopy() {
		final int modes = source.getModes();
		// MODE_MOVE (1) alone refuses copying; MODE_COPY (2) and MODE_MOVE_AND_COPY (3) allow it.
		if (modes != DndSource.MODE_COPY
				&& modes != DndSource.MODE_MOVE_AND_COPY) {
			return false;
		}
		return true;
	}

	/**
	 * Checks a specific drag position. Returns the drop position if a target
	 * at this position can accept the dragged elements.
	 * 
	 * @param data
	 *            dnd data
	 * @param x
	 *            x position (absolute window position)
	 * @param y
	 *            y position (absolute window position)
	 * @return accepting drop position or null
	 */
	private DropPosition checkDragPosition(
			final Object data,
			final int x,
			final int y) {
		if (targets == null) {
			return null;
		}
		// Targets are tried in list order and the first accepting one wins; DndController inserts
		// new targets at the front, so later-added targets win.
		for (DndTarget target : targets) {
			final Element element = target.getElement();
			int position = getNearestPosition(element, x, y, true);
			if (position == DndTarget.POSITION_NONE) {
				continue;
			}
			// A target without position support is always asked for POSITION_CENTER.
			if (!target.supportsPosition()) {
				position = DndTarget.POSITION_CENTER;
			}
			if (target.accept(data, position, x, y)) {
				return new DropPosition(target, position);
			}
			// If the nearest position was refused, the nearest edge without the center is tried,
			// so a target that refuses center drops can still take edge drops.
			if (target.supportsPosition()) {
				position = getNearestPosition(element, x, y, false);
				if (position == DndTarget.POSITION_NONE) {
					continue;
				}
				if (target.accept(data, position, x, y)) {
					return new DropPosition(target, position);
				}
			}
		}
		return null;
	}

	/**
	 * Gets nearest position to the specified element. Uses distances between
	 * 4/5 points and the pointer-
	 * 
	 * @param element
	 *            target to check
	 * @param x
	 *            pointer x coordinate
	 * @param y
	 *            pointer y coordinate
	 * @param withCenter
	 *            if true uses center for calculation,otherwise not
	 * @return one of the predefined POSITION_* values
	 */
	private int getNearestPosition(
			final Element e,
			final int x,
			final int y,
			final boolean withCenter) {
		final int left = e.getAbsoluteLeft();
		// A pointer outside the element's box gives POSITION_NONE; points exactly on the border
		// count as inside.
		if (left > x) {
			return DndTarget.POSITION_NONE;
		}
		final int top = e.getAbsoluteTop();
		if (top > y) {
			return DndTarget.POSITION_NONE;
		}
		final int width = e.getOffsetWidth();
		if (left + width < x) {
			return DndTarget.POSITION_NONE;
		}
		final int height = e.getOffsetHeight();
		if (top + height < y) {
			return DndTarget.POSITION_NONE;
		}

		// Example: element 100x40 at (0,0), pointer (10,20): left 10, top 44.7, right 90, bottom
		// 44.7, center 40, so LEFT wins. Ties keep the earlier candidate because the test is
		// strict.
		double minDistance = getDistance(
				left,
				top + height / 2,
				x,
				y);
		int position = DndTarget.POSITION_LEFT;
		double distance;

		distance = getDistance(left + width / 2, top, x, y);
		if (distance < minDistance) {
			minDistance = distance;
			position = DndTarget.POSITION_TOP;
		}
		distance = getDistance(left + width, top + height / 2, x, y);
		if (distance < minDistance) {
			minDistance = distance;
			position = DndTarget.POSITION_RIGHT;
		}
		distance = getDistance(left + width / 2, top + height, x, y);
		if (distance < minDistance) {
			minDistance = distance;
			position = DndTarget.POSITION_BOTTOM;
		}
		if (withCenter) {
			distance = getDistance(
					left + width / 2,
					top + height / 2,
					x,
					y);
			if (distance < minDistance) {
				minDistance = distance;
				position = DndTarget.POSITION_CENTER;
			}
		}
		return position;
	}

	/**
	 * Gets linear distance between two client points.
	 * 
	 * @param x1
	 *            first point x coordinate
	 * @param y1
	 *            first point y coordinate
	 * @param x2
	 *            second point x coordinate
	 * @param y2
	 *            second point y coordinate
	 * @return linear distance in pixels
	 */
	private double getDistance(
			final int x1,
			final int y1,
			final int x2,
			final int y2) {
		final int dx = x1 - x2;
		final int dy = y1 - y2;
		return Math.sqrt(dx * dx + dy * dy);
	}

}
