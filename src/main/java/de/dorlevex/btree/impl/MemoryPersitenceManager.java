/*
 * Keeps the whole B-tree in a HashMap from node number to node object, with no serialization: read
 * returns the same instance create stored, so changes to a node are visible without any write
 * step. Node numbers come from the counter next, starting at 0. Root, size and the commit flag are
 * plain fields, and the statistics methods return fixed values.
 */
package de.dorlevex.btree.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Persistenzschicht für Nur-Speicher B-Bäume
 * 
 */
public class MemoryPersitenceManager implements PersistenceManager {

	private BTreeImpl bTree;
	
	/**
	 * read returns null for a number with no entry, such as one removed or cleared.
	 */
	private Map<Integer, Node> nodes = new HashMap<Integer, Node>();

	private boolean comitted;

	private int root;

	private int next;

	private int size;

	private int maxNodeSize;

	private boolean closed;

	/**
	 * Konstruktor
	 */
	public MemoryPersitenceManager(BTreeImpl bTree, int pageSize) {
		this.bTree = bTree;
		this.maxNodeSize = pageSize;
		this.closed = false;
	}

	public Node create(boolean leaf, boolean useData) throws IOException {
		// Post-increment hands out 0, 1, 2 and so on, so numbers stay unique until clear resets
		// the counter.
		int nodeNumber = next++;
		Node n;
		if(leaf) {
			n = new Leaf(this, nodeNumber, useData);
		} else {
			n = new NonLeaf(this, nodeNumber, useData);
		}
		nodes.put(nodeNumber, n);
		return n;
	}

	public BTreeImpl getBTree() {
		return bTree;
	}

	public int getMaxNodeSize() {
		return maxNodeSize;
	}

	/** Knoten laden */
	public Node read(int number) throws IOException {
		return nodes.get(number);
	}

	/** Setzt die Nummer des Root-Knotens */
	public void setRoot(int number) throws IOException {
		this.root = number;
	}

	/** Liefert die Nummer des Root-Knotens */
	public int getRoot() {
		return root;
	}

	/** Lese die Grösse des Baumes */
	public int getSize() {
		return size;
	}

	/** Inkrementiere die Grösse um 1 */
	public void incSize() {
		size++;
	}

	/** Dekrementiere die Grösse um 1 */
	public void decSize() {
		size--;
	}

	public boolean isWritable() {
		return true;
	}

	public void close() throws IOException {
		// Only a flag is set; nodes stay in the map.
		closed = true;
	}

	public boolean isClosed () {
	    return closed;
    }

	public void setUncomitted() throws IOException {
		this.comitted = false;
	}

	public void commit() throws IOException {
		this.comitted = true;
	}

	public boolean isComitted() {
		return comitted;
	}

	/** Prüft den Baum ab dem Root-Knoten */
	public synchronized boolean check() throws IOException {
		// gesamten Baum überprüfen
		return read(root).check();
	}

	public double getCompressionFactor() throws IOException {
	    return 1;
    }

	public double getLoadFactor() throws IOException {
	    return 1;
    }

	public void removeCacheOverload() throws IOException {
	}

	public void clear() throws IOException {
		// Root is not reset, so it keeps the old number until setRoot is called again.
		nodes.clear();
		size = 0;
		next = 0;
	}
	
	public void remove(int n) {
		nodes.remove(n);
	}

	public boolean isNew() throws IOException {
	    return true;
    }

	public long getFileSize() throws IOException {
	    return 0;
    }

	public double getOverload() {
	    return 1;
    }

}
