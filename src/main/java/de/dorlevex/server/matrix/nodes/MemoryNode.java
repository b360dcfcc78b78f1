/*
 * Holds one node's entries in two parallel arrays kept sorted by index, with only the first len
 * slots in use, so lookups use binary search and put shifts or grows the arrays to insert in
 * order. deepCopy copies both arrays and recursively copies child nodes.
 */
package de.dorlevex.server.matrix.nodes;

public class MemoryNode implements Node {

	private static final int INITIAL_SIZE = 1;
	/**
	 * Growth adds at least one slot and about ten percent: len 10 grows to 11, len 30 to 33.
	 */
	private static final double GROW_FACTOR = 1.1d;

	private int[] indices;
	private Object[] values;
	private int len;

	private int hash;

	public MemoryNode(int hash) {
		this.hash = hash;
	}

	public synchronized void put(int i, Object v) {
		if (indices == null) {
			indices = new int[INITIAL_SIZE];
			values = new Object[INITIAL_SIZE];
			indices[0] = i;
			values[0] = v;
			len = 1;
			return;
		}
		int n = binarySearch(i);
		if (n >= 0) {
			values[n] = v;
			return;
		}
		// binarySearch returns -(insertion point + 1) when absent, e.g. -3 for key 7 in [2, 5, 9],
		// giving n = 2.
		n = -n - 1; // Determine where to insert
		// Full arrays are rebuilt with a gap at n in one copy pass; otherwise the tail is shifted
		// right in place.
		if (len >= indices.length) {
			int newLen = Math.max(len + 1, (int) (len * GROW_FACTOR));
			int[] newIndices = new int[newLen];
			System.arraycopy(indices, 0, newIndices, 0, n);
			newIndices[n] = i;
			System.arraycopy(indices, n, newIndices, n + 1, len - n);
			indices = newIndices;
			Object[] newValues = new Object[newLen];
			System.arraycopy(values, 0, newValues, 0, n);
			newValues[n] = v;
			System.arraycopy(values, n, newValues, n + 1, len - n);
			values = newValues;
		} else {
			if (n == len) {
				indices[n] = i;
				values[n] = v;
			} else {
				System.arraycopy(indices, n, indices, n + 1, len - n);
				indices[n] = i;
				System.arraycopy(values, n, values, n + 1, len - n);
				values[n] = v;
			}
		}
		++len;
	}

	public synchronized void replace(int index, Node newNode) {
		// Requires index to be stored already; the slot is overwritten in place.
		values[binarySearch(index)] = newNode;
	}

	public synchronized Object get(int i) {
		if (indices == null) {
			return null;
		}
		int n = binarySearch(i);
		if (n < 0) {
			return null;
		}
		return values[n];
	}

	public int[] getIndices() {
		if (indices == null) {
			return new int[0];
		}
		// Only the first len entries are in use
		int[] result = new int[len];
		System.arraycopy(indices, 0, result, 0, len);
		return result;
	}

	@Override
	public int getHash() {
		return hash;
	}

	private int binarySearch(int key) {
		int low = 0;
		int high = len - 1;
		while (low <= high) {
			int mid = (low + high) >> 1;
			int midVal = indices[mid];
			if (midVal < key) {
				low = mid + 1;
			} else {
				if (midVal > key) {
					high = mid - 1;
				} else {
					return mid; // key found
				}
			}
		}
		return -(low + 1); // Key not found
	}

	public Node deepCopy(int newHash) {
		// The copy keeps this node's array capacity and len; nested nodes keep their own hash.
		MemoryNode copy = new MemoryNode(0);
		copy.len = len;
		copy.hash = newHash;
		if (indices == null) {
			return copy;
		}
		copy.indices = new int[indices.length];
		System.arraycopy(indices, 0, copy.indices, 0, indices.length);
		copy.values = new Object[values.length];
		Object v;
		for (int n = 0; n < len; n++) {
			v = values[n];
			if (v instanceof Node) {
				Node node = (Node)v;
				copy.values[n] = node.deepCopy(node.getHash());
			} else {
				copy.values[n] = v;
			}
		}
		return copy;
	}
}
