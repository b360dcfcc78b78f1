package de.dorlevex.btree.impl;

import de.dorlevex.btree.cursor.Cu;

import java.io.IOException;

/**
 * Ein Blatt im Index
 * 
 */
public class Leaf extends Node {

	/**
	 * Konstruktor mit vorgegebener Knotennummer
	 */
	public Leaf(PersistenceManager pm, int number, boolean useData) {
		super(pm, number, useData);
	}

	/**
	 * Konstruktor für Serialisierung
	 */
	public Leaf() {
	}

	/**
	 * Returns true when the leaf has no capacity left after the insert.
	 */
	public boolean insert(Cu c) throws IOException {
		int index = 0;
		try {
			// Einfügeposition bestimmen
			index = findIndex(c, recordCount);
			// INSERT KEY
			setKey(index, c);
			// Erhöhe die anzahl der Einträge im Baum
			persistenceManager.incSize();
			// true, wenn der Block keine Kapazität mehr hat
			return !hasCapacity();
		} catch(Exception e) {
			System.err.println("ERROR IN Leaf.insert:");
			System.err.println("KEY = " + c.asArrayString());
			System.err.println("INDEX = " + index);
			System.err.println("RECORDCOUNT = " + recordCount);
			System.err.println(this);
			// Non-IO exceptions are rewrapped as IOException, which keeps only their message.
			if(e instanceof IOException) {
				throw (IOException)e;
			}
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Update der ersten x Zeichen des Keys
	 */
	public boolean update(Cu c, int offset) throws IOException {
		// Searches by the first offset bytes of c. All stored keys sharing that prefix are removed
		// and replaced by c alone. Returns false when no key has the prefix.
		Cu key = new Cu(c.data, 0, offset);
		int i = findIndex(key, recordCount);
		if(i == recordCount) {
			return false;
		}
		key = getKey(i);
		if(!key.startsWith(c, offset)) {
			return false;
		}
		// lösche alle Keys mit gleichem Präfix
		while(key.startsWith(c, offset)) {
			removeKey(i);
			if(i >= recordCount) {
				break;
			}
			key = getKey(i);
		}
		setKey(i, c);
		return true;
	}

	@Override
	public int getRecordSize() {
		return 4;
	}

	@Override
	protected void printTree(String prefix) throws IOException {
		for(int i = 0; i < recordCount; i++) {
			Cu c = getKey(i);
			System.out.println(prefix + c);
		}
	}

	public void printNode() throws IOException {
		System.out.println("LEAF " + number + " (size=" + recordCount + ")");
		for(int i = 0; i < recordCount; i++) {
			Cu c = getKey(i);
			System.out.println(i + ": " + c);
		}
	}

	// BPLUS-TREE-SPECIALS

	/**
	 * @return ob der Block ein Blatt ist, hier wahr.
	 */
	@Override
	public boolean isLeaf() {
		return true;
	}

	public Cu first(Cu key) throws IOException {
		int i = findIndex(key, recordCount);
		if(i == recordCount) {
			return null;
		} else {
			return getKey(i);
		}
	}

	/**
	 * Returns the first entry after the search position that differs from key, or null when this
	 * leaf has none.
	 */
	public Cu next(Cu key) throws IOException {
		int i = findIndex(key, recordCount);
		// key größer als letzter Eintrag im Node
		if(i == recordCount) {
			return null;
		}
		Cu foundKey = getKey(i);
		// gleiche Keys überspringen
		while(foundKey.equals(key)) {
			i++;
			if(i >= recordCount) {
				return null;
			}
			foundKey = getKey(i);
		}
		return foundKey;
	}

	public Cu prev(Cu key) throws IOException {
		// Walks backwards from just before the search position, skipping entries equal to key.
		int i = findIndex(key, recordCount) - 1;
		// <0 existiert nicht
		if(i < 0) {
			return null;
		}
		// aktueller Key
		Cu fKey = getKey(i);
		// gleiche Keys überspringen
		while(fKey.equals(key)) {
			i--;
			if(i < 0) {
				return null;
			}
			fKey = getKey(i);
		}
		return fKey;
	}

	public Cu last(Cu key) {
		// Walks forward while entries start with key and returns the last one that matches.
		// Returns null when none match.
		int i = findIndex(key, recordCount - 1);
		if(i < 0) {
			return null;
		}
		Cu lastKey = null;
		while(i < recordCount) {
			Cu comp = getKey(i++);
			if(!comp.startsWith(key)) {
				break;
			}
			lastKey = comp;
		}
		return lastKey;
	}

	public boolean delete(Cu key) throws IOException {
		// Checks the entry just before the search position, clamped to 0. The tree size is
		// decremented only on an exact match.
		if(recordCount == 0) {
			return false;
		}
		int i = findIndex(key, recordCount) - 1;
		i = Math.max(i, 0);
		Cu foundKey = getKey(i);
		if(!key.equals(foundKey)) {
			return false;
		}
		removeKey(i);
		persistenceManager.decSize();
		return true;
	}

	public boolean exists(Cu key) throws IOException {
		int i = findIndex(key, recordCount) - 1;
		// -1 means key sorts before every entry in this leaf.
		if(i == -1) {
			return false;
		}
		i = Math.max(i, 0);
		Cu foundKey = getKey(i);
		return foundKey.equals(key);
	}

	/** Liefert den ersten Key des Blatts. */
	public Cu getFirstLeafKey() throws IOException {
		return getKey(0);
	}

	/** Liefert den letzten Key des Blatts. */
	public Cu getLastLeafKey() throws IOException {
		return getKey(recordCount - 1);
	}

	/**
	 * Ein Blatt enthält keine Kindknoten, daher gibt es keinen Treffer
	 */
	@Override
	protected int findParent(int n, Cu k) {
		return -1;
	}

}
