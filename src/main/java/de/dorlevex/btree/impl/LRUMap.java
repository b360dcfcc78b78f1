package de.dorlevex.btree.impl;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ein Hashmap, die zur Verwendung als Least Recently Used (LRU) Cache für sich
 * selbst verwaltende Objekte nutzbar ist.
 * 
 * 
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int capacity;

	private final Handler<V> handler;

	/**
	 * Handler für das Entfernen von Map-Einträgen
	 */
	public interface Handler<V> {

		/**
		 * Routine muss true zurückgeben, falls der Eintrag entfernt werden soll
		 */
		public boolean onRemove(V o);

	}

	/**
	 * Konstruktor
	 * 
	 * @param capacity
	 *            die Anzahl der Einträge im Cache
	 * @throws IOException
	 *            bei ungültiger Kapazität
	 */
	public LRUMap(int capacity, Handler<V> handler) throws IOException {
		// Access order puts the least recently used entry first. With capacity + 1 slots and a
		// load factor of 1.1, the single extra entry held before eviction does not trigger a
		// rehash.
		super(capacity + 1, 1.1F, true);
		// Capacity must be at least 1.
		if (capacity <= 0) {
			throw new IOException("Invalid LRU capacity: " + capacity);
		}
		this.capacity = capacity;
		this.handler = handler;
	}

	/**
	 * Entfernt den ältesten Eintrag, sobald die Kapazität überschritten ist und
	 * der Handler dem Entfernen zustimmt.
	 */
	@Override
	final protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// An entry is evicted only if the handler agrees. Otherwise the map grows past capacity,
		// which isOverloaded reports.
		return size() > capacity ? handler.onRemove(eldest.getValue()) : false;
	}

	/**
	 * Ermittelt, ob der Cache mehr Einträge als seine Kapazität enthält.
	 */
	public boolean isOverloaded() {
		return capacity < size() ? true : false;
	}

	/**
	 * Liefert den ältesten Wert, ohne ihn zu entfernen
	 */
	public V getEldestValue() {
		// This is the least recently used value. An empty map throws NoSuchElementException.
		return values().iterator().next();
	}

}
