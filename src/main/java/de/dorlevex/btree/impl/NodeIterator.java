/*
 * Iterates over the tree from a copy of the start key, fetching each following key with BTree.next
 * under compareLen and staying one element ahead, so hasNext only checks for a pending key. next
 * returns a copy and wraps IOException in RuntimeException; remove does nothing.
 */
package de.dorlevex.btree.impl;

import de.dorlevex.btree.BTree;
import de.dorlevex.btree.cursor.Cu;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class NodeIterator implements Iterator<Cu> {

	private BTree tree;
	private Cu next;
	private int compareLen;

	public NodeIterator(final BTree tree, final Cu compare, final int compareLen) throws IOException {
		this.tree = tree;
		next = compare.getCopy();
		this.compareLen = compareLen;
		findNext();
	}

	private void findNext() throws IOException {
		if (!tree.next(next, compareLen)) {
			next = null;
		}
	}

	public boolean hasNext() {
		if (next != null) {
			return true;
		}
		return false;
	}

	public Cu next() {
		try {
			if (next == null) {
				throw new NoSuchElementException();
			}
			final Cu n = next.getCopy();
			findNext();
			return n;
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void remove() {
	}
}
