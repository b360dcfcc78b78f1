/*
 * Internal B-tree node pairing each key with a child number in pointers and routing searches,
 * inserts, updates and deletes to the child findIndex picks. Child n holds keys from key n-1 up to
 * key n, and the last child is unbounded above, as check verifies. When a child reports overflow,
 * it is split and its new lower half is entered before it under a separator shortened against that
 * half's last key. After a key is added or removed, the affected children's prefixes are
 * recomputed from their bounding keys.
 */
package de.dorlevex.btree.impl;

import de.dorlevex.btree.cursor.Cu;

import java.io.IOException;

public class NonLeaf extends Node {

	private static final boolean PREFIX_COMPRESSION = true;
	private static final boolean SUFFIX_COMPRESSION = true;

	/**
	 * Parallel to positions: pointers[i] is the child of entry i.
	 */
	public int[] pointers;

	public NonLeaf() {
	}

	public NonLeaf(PersistenceManager persistenceManager, int number, boolean withData) {
		super(persistenceManager, number, withData);
		this.pointers = new int[START_RECORD_SIZE];
	}

	public int getRecordSize() {
		return 8;
	}

	// set the key belonging to the specified node
	public void setKey(final int index, final Cu key, final Node node) throws IOException {
		// The separator key object is shortened in place before it is stored.
		if (SUFFIX_COMPRESSION) {
			final Cu otherKey = node.getLastLeafKey();
			optimizeSplitKey(key, otherKey);
		}
		super.setKey(index, key);
		pointers = ArrayHelper.incArray(pointers, recordCount);
		// recordCount already counts the new entry, so the pointers from index on move up one
		// slot.
		System.arraycopy(pointers, index, pointers, index + 1, recordCount - (index + 1));
		pointers[index] = node.number;
		findBestPrefix(index);
		findBestPrefix(index + 1);
	}

	public void removeKey(final int index) throws IOException {
		super.removeKey(index);
		System.arraycopy(pointers, index + 1, pointers, index, recordCount - index);
		findBestPrefix(index);
	}

	/**
	 * Child 0 only inherits this node's prefix; any other child gets it plus the bytes its two
	 * bounding suffixes share, so prefix a with suffixes bcx and bdy gives ab. When one suffix is
	 * a leading part of the other, no difference is found and the child stays unchanged.
	 */
	private void findBestPrefix(final int index) throws IOException {
		if (!PREFIX_COMPRESSION) {
			return;
		}
		if (index < 0 || index >= recordCount) {
			return;
		}
		final Node node = persistenceManager.read(pointers[index]);
		if (index == 0) {
			// the first child only shares this node's prefix
			node.setPrefix(prefix, prefixLength);
			return;
		}
		int p1 = positions[index - 1];
		int p2 = positions[index];
		final int len = Math.min(getLength(index - 1), getLength(index));
		for (int n = 0; n < len; n++) {
			if (data[p1] == data[p2]) {
				p1++;
				p2++;
			} else {
				if (n == 0) {
					// no match
					node.setPrefix(prefix, prefixLength);
				} else {
					final byte[] subPrefix = new byte[prefixLength + n];
					System.arraycopy(prefix, 0, subPrefix, 0, prefixLength);
					System.arraycopy(data, positions[index - 1], subPrefix, prefixLength, n);
					node.setPrefix(subPrefix, subPrefix.length);
				}
				break;
			}
		}
	}

	/**
	 * Returns true once this node exceeds its capacity, asking the caller to split it. A child
	 * returning true is split, the child's new first key becomes the separator, and the new lower
	 * half goes in at the child's index.
	 */
	public boolean insert(Cu key) throws IOException {
		int index = 0;
		try {
			index = findIndex(key, recordCount - 1);
			Node node = persistenceManager.read(pointers[index]);
			if (node.insert(key)) {
				// split the child and register the new node with the split key
				Node newNode = node.treeSplit();
				Cu splitKey = node.getFirstLeafKey();
				setKey(index, splitKey, newNode);
			}
			return !hasCapacity();
		} catch (Exception e) {
			System.err.println("ERROR IN NonLeaf.insert:");
			System.err.println("KEY = " + key.asArrayString());
			System.err.println("INDEX = " + index);
			System.err.println("RECORDCOUNT = " + recordCount);
			System.err.println(this);
			e.printStackTrace();
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Places node in other's slot, making it the child just before other; nothing happens if other
	 * is not a child here.
	 */
	protected void insertNodeBefore(final Node node, final Node other) throws IOException {
		for (int n = 0; n < recordCount; n++) {
			if (pointers[n] == other.number) {
				setKey(n, other.getFirstLeafKey(), node);
				break;
			}
		}
	}

	public boolean update(final Cu key, final int offset) throws IOException {
		final Cu searchKey = new Cu(key.data, 0, offset);
		final int j = findIndex(searchKey, recordCount - 1);
		final Node n = persistenceManager.read(pointers[j]);
		return n.update(key, offset);
	}

	protected void printTree(final String prefix) throws IOException {
		for (int n = 0; n < recordCount; n++) {
			final Cu key = getKey(n);
			System.out.println(prefix + key);
			final Node subNode = persistenceManager.read(pointers[n]);
			subNode.printTree(prefix + "  ");
		}
	}

	public boolean isLeaf() {
		return false;
	}

	/**
	 * If the chosen child finds nothing, only the next child is tried; next does the same, and
	 * prev tries the previous child.
	 */
	public Cu first(final Cu key) throws IOException {
		int j = findIndex(key, recordCount - 1);
		Node n = persistenceManager.read(pointers[j]);
		Cu c = n.first(key);
		if (c == null) {
			j++;
			if (j < recordCount) {
				n = persistenceManager.read(pointers[j]);
				c = n.first(key);
			}
		}
		return c;
	}

	public Cu next(final Cu key) throws IOException {
		int j = findIndex(key, recordCount - 1);
		Node n = persistenceManager.read(pointers[j]);
		Cu c = n.next(key);
		if (c == null) {
			j++;
			if (j < recordCount) {
				n = persistenceManager.read(pointers[j]);
				c = n.next(key);
			}
		}
		return c;
	}

	public Cu prev(final Cu key) throws IOException {
		int j = findIndex(key, recordCount - 1);
		Node n = persistenceManager.read(pointers[j]);
		Cu c = n.prev(key);
		if (c == null) {
			j--;
			if (j >= 0) {
				n = persistenceManager.read(pointers[j]);
				c = n.prev(key);
			}
		}
		return c;
	}

	public Cu last(final Cu key) throws IOException {
		int j = findIndex(key, recordCount - 1);
		Node n = null;
		// Walks right while entry keys still start with key, stops at the first that does not, and
		// asks that child, or the last one, for its last match; n is null only for an empty node.
		while (j < recordCount) {
			n = persistenceManager.read(pointers[j]);
			final Cu next = getKey(j++);
			if (!next.startsWith(key)) {
				break;
			}
		}
		if (n == null) {
			return null;
		}
		return n.last(key);
	}

	protected void join(final Node otherNode) throws IOException {
		final NonLeaf other = (NonLeaf) otherNode;
		// Pointers go first because super.join raises recordCount.
		pointers = ArrayHelper.incArray(pointers, recordCount + other.recordCount);
		System.arraycopy(other.pointers, 0, pointers, recordCount, other.recordCount);
		super.join(other);
	}

	protected Node treeSplit() throws IOException {
		final NonLeaf other = (NonLeaf) super.treeSplit();
		// The new lower half takes the old pointer array along with the other arrays; this node
		// keeps a copy for its upper entries.
		other.pointers = pointers;
		pointers = ArrayHelper.copyOfRange(pointers, other.recordCount,
				other.recordCount + recordCount);
		return other;
	}

	public boolean delete(final Cu key) throws IOException {
		int j = findIndex(key, recordCount - 1);
		Node n = persistenceManager.read(pointers[j]);
		// A key equal to a separator is routed right but may sit in the child to its left, so that
		// child is tried too; a child left empty is dropped.
		if (!n.delete(key)) {
			if (j == 0) {
				// negative search result in the first sub-node
				return false;
			}
			n = persistenceManager.read(pointers[--j]);
			if (!n.delete(key)) {
				return false;
			}
		}
		if (n.recordCount == 0) {
			removeKey(j);
		}
		return true;
	}

	public boolean exists(final Cu key) throws IOException {
		int j = findIndex(key, recordCount - 1);
		Node n = persistenceManager.read(pointers[j]);
		return n.exists(key);
	}

	public void printNode() throws IOException {
		System.out.println("NONLEAF " + number + " (size=" + recordCount + ")");
		for (int n = 0; n < recordCount; n++) {
			final Cu key = getKey(n);
			System.out.println(n + ": " + key + " --> " + pointers[n] + " " + key.getArrayAsString());
		}
	}

	public Node getChild(final int line) throws IOException {
		return persistenceManager.read(pointers[line]);
	}

	@Override
	public String toString() {
		final StringBuffer b = new StringBuffer();
		try {
			b.append("NONLEAF " + number + " (PARENT=" + getParent() + ")" + "\n");
			for (int n = 0; n < recordCount; n++) {
				b.append(n + ": " + getKey(n).getArrayAsString() + " --> " + pointers[n] + "\n");
			}
		} catch (final Throwable e) {
			e.printStackTrace();
			b.append("ERR");
		}
		return b.toString();
	}

	public Cu getFirstLeafKey() throws IOException {
		final Node child = persistenceManager.read(pointers[0]);
		return child.getFirstLeafKey();
	}

	public Cu getLastLeafKey() throws IOException {
		final Node child = persistenceManager.read(pointers[recordCount - 1]);
		return child.getLastLeafKey();
	}

	/**
	 * Cuts big right after the first byte, from prefixLength on, that is greater, unsigned, than
	 * small's, changing its len in place; the last common position is never tested. Big bcdx and
	 * small bcax with prefix length 0 become bcd and return true.
	 */
	public boolean optimizeSplitKey(final Cu big, final Cu small) {
		final byte[] bd = big.data;
		final byte[] sd = small.data;
		final int len = Math.min(big.len, small.len);
		for (int n = prefixLength; n < len - 1; n++) {
			if ((bd[n] & 0xFF) > (sd[n] & 0xFF)) {
				// shorten the big
				big.len = n + 1;
				return true;
			}
		}
		return false;
	}

	public boolean check() throws IOException {
		if (!super.check()) {
			return false;
		}
		// Each child must match the first child's class, pass its own check, and hold keys from
		// key n-1 up to key n, except that the last child has no upper bound.
		final Node node0 = persistenceManager.read(pointers[0]);
		for (int n = 0; n < recordCount; n++) {
			final Cu minKey;
			if (n == 0) {
				minKey = null;
			} else {
				minKey = getKey(n - 1);
			}
			final Cu maxKey = getKey(n);
			final Node node = persistenceManager.read(pointers[n]);
			if (node.getClass() != node0.getClass()) {
				throw new IOException("NonLeaf contains two different types of nodes");
			}
			if (!node.check()) {
				return false;
			}
			for (int i = 0; i < node.recordCount; i++) {
				final Cu key = node.getKey(i);
				if (n < recordCount - 1 && key.compareTo(maxKey) > 0) {
					throw new IOException("Subnode key is too large (" + key.getArrayAsString() + " > " + maxKey.getArrayAsString() + ")");
				}
				if (minKey != null) {
					if (key.compareTo(minKey) < 0) {
						throw new IOException("Subnode key is too low (" + key.getArrayAsString() + " < " + minKey.getArrayAsString() + ")");
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns this node's number when number is a direct child, else descends along key.
	 */
	protected int findParent(final int number, final Cu key) throws IOException {
		for (int n = 0; n < recordCount; n++) {
			if (pointers[n] == number) {
				return this.number;
			}
		}
		int j = findIndex(key, recordCount - 1);
		final Node node = persistenceManager.read(pointers[j]);
		return node.findParent(number, key);
	}
}
