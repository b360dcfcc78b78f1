package de.dorlevex.relayrpc.client.gui.dnd;

/**
 * Target for d&d.
 * 
 */
public interface DndTarget extends DndElement {

	/**
	 * Drop disabled
	 */
	public static final int POSITION_NONE = 0;

	/**
	 * Center of the element
	 */
	public static final int POSITION_CENTER = 1;

	/**
	 * Left of the element
	 */
	public static final int POSITION_LEFT = 2;
	/**
	 * Top of the element
	 */
	public static final int POSITION_TOP = 3;
	/**
	 * Right of the element
	 */
	public static final int POSITION_RIGHT = 4;
	/**
	 * Bottom of the element
	 */
	public static final int POSITION_BOTTOM = 5;

	/**
	 * Checks if this target can handle the given data or not.
	 * 
	 * @param data
	 *            dragged data which can be null
	 * @param position
	 *            one of the new POSITION_* values or POSITION_NONE
	 * @param x
	 *            x coordinate (absolute value in window)
	 * @param y
	 *            y coordinate (absolute value in window)
	 * @return whether data can be dropped on this element or not.
	 */
	boolean accept(Object data, int position, int x, int y);

	/**
	 * Signals if positions are supported.
	 * 
	 * @return true=supported, false=isn't supported
	 */
	boolean supportsPosition();

	/**
	 * Adds visual feedback for the drag&drop.
	 * 
	 * @param position
	 *            one of the new POSITION_* values or POSITION_NONE
	 * @param x
	 *            x coordinate (absolute value in window)
	 * @param y
	 *            y coordinate (absolute value in window)
	 */
	void highlight(int position, int x, int y);

	/**
	 * Called when a drag&drop operation is done.
	 * 
	 * @param source
	 *            source of the copy
	 * @param data
	 *            data
	 * @param position
	 *            one of the new POSITION_* values or POSITION_NONE
	 * @param move
	 *            true=move data, false=copy data
	 * @param x
	 *            x coordinate (absolute value in window)
	 * @param y
	 *            y coordinate (absolute value in window)
	 */
	void onDrop(
			DndSource source,
			Object data,
			int position,
			boolean move,
			int x,
			int y);

}
