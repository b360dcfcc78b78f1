/*
 * Keeps the keys of one B-tree node in compact form: a prefix shared by all keys, the remaining
 * suffix bytes packed back to back in data, and positions giving where each suffix starts, so an
 * entry ends where the next begins or at dataLength. Subclasses supply the per-entry payload and
 * the tree walks. This class does the binary search, insertion and removal of suffixes, prefix
 * rewriting, merging with the next node and halving. Mutators set changed, and hasCapacity
 * measures getFullSize against the persistence manager's limit.
 */
package de.dorlevex.btree.impl;

import de.dorlevex.btree.cursor.Cu;

import java.io.IOException;
import java.util.Arrays;

public abstract class Node {

	public static final int START_DATA_SIZE = 2 * 1024;
	public static final int START_RECORD_SIZE = 128;
	public static final int START_PREFIX_SIZE = 32;
	public static final int HEADER_SIZE = 20;
	public static final boolean CHECK_PREFIX = false;

	protected PersistenceManager persistenceManager;
	public int number;
	public int recordCount;
	protected byte[] prefix;
	protected int prefixLength;
	protected byte[] data;
	protected int dataLength;
	/**
	 * Start offsets into data, rising with index; getLength relies on that order.
	 */
	public int[] positions;
	public boolean changed;

	public Node() {
	}

	// empty node
	protected Node(PersistenceManager persistenceManager, int number, boolean withData) {
		this.persistenceManager = persistenceManager;
		this.number = number;
		this.dataLength = 0;
		this.changed = true;
		this.prefixLength = 0;
		// With withData false the arrays stay null; treeSplit asks create for such a node and then
		// fills its arrays through setData.
		if (withData) {
			this.data = new byte[START_DATA_SIZE];
			this.positions = new int[START_RECORD_SIZE];
			this.prefix = new byte[0];
		}
	}

	/**
	 * An index at or past recordCount maps to dataLength, so setKey appends at the end by the same
	 * path as a middle insert.
	 */
	private final int getPosition(int j) {
		if (j >= recordCount) {
			return dataLength;
		}
		return positions[j];
	}

	// return the first key belonging to the leaf
	public abstract Cu getFirstLeafKey() throws IOException;

	// returns the last key belonging to the leaf
	public abstract Cu getLastLeafKey() throws IOException;

	private void setData(final byte[] prefix, final int prefixLength, final byte[] data,
			final int dataLength, final int[] positions, final int recordCount) {
		this.prefix = prefix;
		this.prefixLength = prefixLength;
		this.data = data;
		this.dataLength = dataLength;
		this.positions = positions;
		this.recordCount = recordCount;
		this.changed = true;
	}

	public int getFullSize() {
		return HEADER_SIZE + prefixLength + dataLength + recordCount * getRecordSize();
	}

	// returns true if the key (without the prefix bytes) is lower than the entry at index
	private final boolean isLower(final byte[] cmpData, final int cmpLen,
			final int index) {
		// Only the search key's bytes after prefixLength are compared, unsigned; its first
		// prefixLength bytes are taken to equal the node prefix. An equal key gives false, and a
		// key that matches so far but is shorter gives true.
		int len2 = getLength(index);
		final int len = cmpLen <= len2 ? cmpLen : len2;
		int p2 = positions[index];
		for (int n = 0; n < len; n++) {
			final byte b1 = cmpData[prefixLength + n];
			final byte b2 = data[p2];
			if (b1 != b2) {
				if ((b1 & 0xFF) < (b2 & 0xFF)) {
					return true;
				}
				return false;
			} else {
				p2++;
			}
		}
		if (cmpLen < len2) {
			return true;
		}
		return false;
	}

	// binary search for the index of the entry the key belongs to
	protected final int findIndex(final Cu key, final int max) {
		if (recordCount == 0) {
			return 0;
		}

		final byte[] keyData = key.data;
		final int keyLen = key.len;

		int keyLen2 = keyLen - prefixLength;
		int min = 0;
		int max2 = max;
		while ((max2 - min) > 1) {
			final int mid = (min + max2) >>> 1;
			if (isLower(keyData, keyLen2, mid)) {
				max2 = mid;
			} else {
				min = mid;
			}
		}

		// The loop leaves min and max2 adjacent, and the result is the first entry above the key,
		// capped at max. With entries a, c, e and max 2, key b narrows to min 0, max2 1 and
		// returns 1; c returns 2, since an equal key goes past its entry, and f also returns 2.
		return min == max2 ? min : isLower(keyData, keyLen2, min) ? min : max2;
	}

	// returns len of single entry identified by n
	protected final int getLength(final int n) {
		if (n == recordCount - 1) {
			return dataLength - (positions[n]);
		}
		return positions[n + 1] - (positions[n]);
	}

	public void printTree() throws IOException {
		printTree("");
	}

	protected abstract void printTree(String prefix) throws IOException;

	public abstract void printNode() throws IOException;

	public abstract boolean isLeaf();

	/**
	 * Inserts the key as a new entry at index rather than replacing one; the caller must pick an
	 * index that keeps order, and the key must begin with the node prefix, whose bytes are
	 * dropped.
	 */
	public void setKey(final int index, final Cu key) throws IOException {
		final int inc = key.length() - prefixLength;

		final int position1 = getPosition(index);
		final int position2 = position1 + inc;
		final int oldSize = dataLength;
		recordCount++;
		dataLength += inc;

		try {
			data = ArrayHelper.incArray(data, dataLength);

			// Example: starts 0, 2, 5, dataLength 7, prefix length 1 and a 4-byte key at index 1
			// give inc 3; bytes 2..6 move to 5..9, the key's last three bytes fill 2..4, starts
			// become 0, 2, 5, 8 and dataLength 10.
			System.arraycopy(data, position1, data, position2, oldSize - position1);

			System.arraycopy(key.data, prefixLength, data, position1, key.len - prefixLength);
		} catch (Exception e) {
			System.out.println("Error while moving data:");
			System.out.println("INDEX=" + index);
			System.out.println("RECORD-COUNT=" + recordCount);
			System.out.println("OLD SIZE=" + oldSize);
			System.out.println("NEW SIZE=" + dataLength);
			System.out.println("PREFIX-SIZE=" + prefixLength);
			System.out.println("NEW KEY-SIZE=" + key.len);
			e.printStackTrace();
			throw new IOException();
		}

		try {
			positions = ArrayHelper.incArray(positions, recordCount);

			for (int n = recordCount - 1; n > index; n--) {
				positions[n] = positions[n - 1] + inc;
			}
			positions[index] = position1;
		} catch (Exception e) {
			System.out.println("Error while moving positions:");
			System.out.println("INDEX=" + index);
			System.out.println("RECORD-COUNT=" + recordCount);
			e.printStackTrace();
			throw new IOException();
		}
		changed = true;
	}

	/**
	 * Rewrites every suffix so each entry keeps its full key under newPrefix. The toAdd bytes of
	 * the old prefix past the shared part are prepended to each suffix, and toRemove leading bytes
	 * are stripped, which assumes each entry starts with them. Old abc to new ab adds c to each
	 * entry; old ab to new abc drops each entry's first byte.
	 */
	protected void setPrefix(byte[] newPrefix, final int newPrefixLength) {
		if (prefixLength == newPrefixLength && Arrays.equals(prefix, newPrefix)) {
			return;
		}
		int sharedLen = Math.min(newPrefixLength, prefixLength);
		for (int n = 0; n < sharedLen; n++) {
			if (newPrefix[n] != prefix[n]) {
				sharedLen = n;
				break;
			}
		}

		final int toAdd = prefixLength - sharedLen;
		final int toRemove = newPrefixLength - sharedLen;

		byte[] newData = data;
		// A new array is needed only when entries grow; otherwise the rewrite runs in place from
		// left to right, each write landing before bytes not yet read.
		if (toAdd > toRemove) {
			final int newLen = dataLength + recordCount * (toAdd - toRemove);
			newData = new byte[newLen];
		}

		int newPos = 0;
		for (int n = 0; n < recordCount; n++) {
			final int len = getLength(n);
			System.arraycopy(prefix, sharedLen, newData, newPos, toAdd);
			System.arraycopy(data, positions[n] + toRemove, newData, newPos + toAdd, len - toRemove);
			// positions[n] is replaced only after its length and source offset are used;
			// getLength(n) read the still unchanged next start.
			positions[n] = newPos;
			newPos += len + toAdd - toRemove;
		}

		data = newData;

		dataLength = newPos;
		// join passes this node's own prefix array, whose bytes already fit, so then only
		// prefixLength shrinks.
		if (newPrefix != prefix) {
			prefix = ArrayHelper.ensureLength(prefix, newPrefixLength);
			System.arraycopy(newPrefix, 0, prefix, 0, newPrefixLength);
		}

		prefixLength = newPrefixLength;
		changed = true;
	}

	public void removeKey(final int index) throws IOException {
		final int dec = getLength(index);
		final int position1 = positions[index];
		final int position2 = position1 + dec;
		final int oldSize = dataLength;
		recordCount--;
		dataLength -= dec;
		System.arraycopy(data, position2, data, position1, oldSize - position2);
		for (int n = index; n < recordCount; n++) {
			positions[n] = positions[n + 1] - dec;
		}
		changed = true;
	}

	public abstract boolean insert(Cu key) throws IOException;

	public abstract boolean update(Cu b, int offset) throws IOException;

	public abstract Cu first(Cu cu) throws IOException;

	public abstract Cu next(Cu cu) throws IOException;

	public abstract Cu prev(Cu cu) throws IOException;

	public abstract Cu last(Cu cu) throws IOException;

	public abstract boolean exists(Cu cu) throws IOException;

	public abstract int getRecordSize();

	public String toString() {
		final StringBuffer b = new StringBuffer();
		try {
			b.append("NODE " + number + " (PARENT=" + getParent() + ")" + "\n");
			for (int n = 0; n < recordCount; n++) {
				b.append(n + ": " + getKey(n).getArrayAsString() + "\n");
			}
		} catch (final Throwable e) {
			e.printStackTrace();
			b.append("ERROR");
		}
		return b.toString();
	}

	public abstract boolean delete(Cu key) throws IOException;

	public Cu getKey(final int n) {
		final int len = getLength(n);
		if (prefixLength == 0) {
			return new Cu(data, positions[n], len);
		}
		final byte[] b = new byte[prefixLength + len];
		System.arraycopy(prefix, 0, b, 0, prefixLength);
		System.arraycopy(data, positions[n], b, prefixLength, len);
		return Cu.wrap(b);
	}

	public boolean check() throws IOException {
		Cu lastKey = null;
		for (int n = 0; n < recordCount; n++) {
			final Cu key = getKey(n);
			if (lastKey != null) {
				if (lastKey.compareTo(key) > 0) {
					throw new IOException("Wrong key-order (" + key + " < " + lastKey + ")");
				}
			}
			lastKey = key;
		}
		return true;
	}

	/**
	 * Appends all entries of next, which must follow this node's keys, then removes next from
	 * storage. Both prefixes are first cut to their common part so all suffixes are relative to
	 * one prefix; next's starts are then shifted by this node's old dataLength.
	 */
	protected void join(final Node next) throws IOException {
		// adjust next node
		final int len = getCommonPrefix(this, next);
		setPrefix(prefix, len);
		next.setPrefix(prefix, len);

		// add data
		final int oRecordCount = next.recordCount;
		final int oDataLength = next.dataLength;
		{
			positions = ArrayHelper.incArray(positions, recordCount + oRecordCount);
			for (int n = 0; n < oRecordCount; n++) {
				positions[recordCount + n] = dataLength + next.positions[n];
			}
			recordCount += oRecordCount;
		}
		{
			data = ArrayHelper.incArray(data, dataLength + oDataLength);
			System.arraycopy(next.data, 0, data, dataLength, oDataLength);
			dataLength += oDataLength;
		}
		changed = true;
		persistenceManager.remove(next.number);
	}

	protected static int getCommonPrefix(final Node n1, final Node n2) {
		int len = Math.min(n1.prefixLength, n2.prefixLength);
		for (int n = 0; n < len; n++) {
			if (n1.prefix[n] != n2.prefix[n]) {
				len = n;
				break;
			}
		}
		return len;
	}

	/**
	 * The returned new node takes the lower count1 entries with this node's old arrays, while this
	 * node keeps the upper entries in copies whose starts are rebased to 0. Five entries give
	 * count1 2 and count2 3, split at the start of entry 2.
	 */
	protected Node treeSplit() throws IOException {
		if (recordCount <= 1) {
			throw new IOException("BTree node is too short to split, enlarge node size");
		}
		final int count1 = (int) (recordCount * 0.5);
		final int count2 = recordCount - count1;
		final int size1 = positions[count1];
		final int size2 = dataLength - size1;

		final Node node1 = persistenceManager.create(isLeaf(), false);
		node1.setData(prefix, prefixLength, data, size1, positions, count1);

		final byte[] data2 = ArrayHelper.copyOfRange(data, size1, dataLength);
		final byte[] prefix2 = ArrayHelper.copyOf(prefix, prefixLength);
		final int[] positions2 = ArrayHelper.copyOfRange(positions, count1, recordCount);

		for (int n = 0; n < count2; n++) {
			positions2[n] -= size1;
		}

		setData(prefix2, prefixLength, data2, size2, positions2, count2);
		return node1;
	}

	public Node splitUp() throws IOException {
		// split this and insert in parent
		final int parent = getParent();
		final Node newNode;
		if (parent >= 0) {
			final NonLeaf parentNode = (NonLeaf) persistenceManager.read(parent);
			newNode = treeSplit();
			parentNode.insertNodeBefore(newNode, this);
		} else {
			newNode = treeSplit();
			persistenceManager.getBTree().createRoot(newNode, this);
		}
		return newNode;
	}

	public int getParent() throws IOException {
		if (persistenceManager.getRoot() == number) {
			return -1;
		}
		final Node root = persistenceManager.read(persistenceManager.getRoot());
		return root.findParent(number, getKey(0));
	}

	protected abstract int findParent(int number, Cu key) throws IOException;

	// return the complete node size without padding
	public int getCompleteSize() {
		return HEADER_SIZE + prefixLength + dataLength + recordCount * getRecordSize() - 4;
	}

	/**
	 * With a limit of 4096 and overload 1.5 a node may grow to 6144 bytes.
	 */
	public boolean hasCapacity() {
		if (getFullSize() <= persistenceManager.getMaxNodeSize() * persistenceManager.getOverload()) {
			return true;
		}
		return false;
	}
}
