package de.dorlevex.relayrpc.client.gui.dnd;

import com.google.gwt.event.dom.client.HasMouseDownHandlers;
import com.google.gwt.event.dom.client.HasMouseMoveHandlers;
import com.google.gwt.event.dom.client.HasMouseOutHandlers;
import com.google.gwt.event.dom.client.HasMouseUpHandlers;
import com.google.gwt.event.dom.client.HasTouchEndHandlers;
import com.google.gwt.event.dom.client.HasTouchMoveHandlers;
import com.google.gwt.event.dom.client.HasTouchStartHandlers;

/**
 * Drag und Drop source. All elements which can be moved around implement this
 * interface.
 * 
 */
public interface DndSource extends DndElement, HasMouseDownHandlers,
		HasMouseUpHandlers, HasMouseMoveHandlers, HasMouseOutHandlers,
		HasTouchStartHandlers, HasTouchMoveHandlers, HasTouchEndHandlers {

	/**
	 * Move mode. This source can be only moved.
	 */
	public static final int MODE_MOVE = 1;

	/**
	 * Copy mode. This source can be only copied.
	 */
	public static final int MODE_COPY = 2;

	/**
	 * Move+Copy mode. In this mode the source can be moved and/or copied. The
	 * dropping control must ask for the copy mode. The copy can be enabled when
	 * the CTRL is pressed during the drop.
	 */
	public static final int MODE_MOVE_AND_COPY = 3;

	/**
	 * Gets data which will be copied / moved.
	 * 
	 * @return business data or null if no d&d is possible
	 */
	Object getData();

	/**
	 * @return one of the MODE_* constants.
	 */
	int getModes();

	/**
	 * Called when data is dropped at the given target.
	 * 
	 * @param copyMode
	 *            if copy mode is active or not
	 * @param target
	 *            the target where the data will be dropped
	 */
	void onBeforeDrop(boolean copyMode, DndTarget target);

	/**
	 * Called after the data has been dropped at the target. This is only called
	 * when dropping was successful. This is used to perform a cleanup in move
	 * mode.
	 * 
	 * @param copyMode
	 *            true=return copy(ignored), false=return to source
	 */
	void onAfterDrop(boolean copyMode);

}
