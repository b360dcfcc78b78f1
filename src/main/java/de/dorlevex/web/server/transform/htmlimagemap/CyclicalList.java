package de.dorlevex.web.server.transform.htmlimagemap;

import java.util.ArrayList;

/**
 * A cyclical list where the indexes wrap around being between 0 and size-1. Otherwise
 * functions like a regular ArrayList.
 */
public class CyclicalList extends ArrayList {

	private static final long serialVersionUID = 5468175713393008920L;

	/**
	 * Wraps an index value between 0 and size-1.
	 * 
	 * @param index Index to wrap.
	 * 
	 * @return Wrapped index.
	 */
	protected int wrapIndex(int index) {
		// With size 5, -7 becomes 3 and 12 becomes 2. The list must not be empty, since the modulo
		// divides by size.
		while (index < 0)
			index = size() + index;
		if (index >= size())
			index = index % size();

		return index;
	}

	/**
	 * Gets a value from the list. The index will be wrapped around if it falls outside the range 0 to size-1.
	 * 
	 * @param index Index of value to be returned. The index wraps around if it falls outside the range 0 to size-1.
	 */
	@Override
	public Object get(int index) {
		// Only get and set wrap; add and remove keep ArrayList's own index checks.
		return super.get(wrapIndex(index));
	}

	/**
	 * Sets a value in the list. The index will be wrapped around if it falls outside the range 0 to size-1.
	 * 
	 * @param index Index of value to be set. The index wraps around if it falls outside the range 0 to size-1.
	 */
	@Override
	public Object set(int index, Object value) {
		return super.set(wrapIndex(index), value);
	}

}
