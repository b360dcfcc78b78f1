/*
 * Stores string values and hands out increasing numbers, using the cache manager's "querycache"
 * when one exists and falling back to process-local state otherwise. The choice is made once, in
 * the constructor.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.instancemanager.InstanceManager;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.collections.map.LRUMap;

/**
 * Uses the "querycache" of the cache manager or an in-memory LRU-Map if no
 * query-cache is available.
 */
public class QueryCache {

	public static final String PREFIX = "requestcache.";
	public static final String NEXTID = "nextid";
	private Cache cache;
	/**
	 * Fallback counter, seeded from the clock when the class is loaded.
	 */
	private static long nextNo = System.currentTimeMillis();

	private static QueryCache instance;
	/**
	 * Fallback store holding at most 1000 entries, evicting the least recently used. LRUMap is not
	 * synchronized, hence the explicit locks on it below.
	 */
	private static LRUMap localCache = new LRUMap(1000);
	
	public synchronized static QueryCache getInstance() {
		if (instance == null) {
			instance = new QueryCache();
		}
		return instance;
	}
	
	public QueryCache() {
		CacheManager cacheManager = InstanceManager.getSingleton()
				.getCacheManager();
		if (cacheManager != null) {
			this.cache = cacheManager.getCache("querycache");
		}
	}

	/**
	 * With a cache, the counter lives under "requestcache.nextid". It is seeded from the current
	 * time when missing and stored as next + 1, so consecutive calls on this instance return
	 * consecutive numbers.
	 */
	public synchronized long getNextNo() {
		if (cache == null) {
			return nextNo++;
		}
		Element e = cache.get(PREFIX + NEXTID);
		long next = 0;
		if (e == null) {
			next = System.currentTimeMillis();
		}
		else {
			next = ((Long) e.getObjectValue()).longValue();
		}
		cache.put(new Element(PREFIX + NEXTID, new Long(next + 1)));
		return next;
	}

	public void put(String key, String value) {
		if (cache == null) {
			synchronized (localCache) {
				localCache.put(key, value);
			}
			return;
		}
		cache.put(new Element(key, value));
	}

	/**
	 * Returns null when the key is absent or has been evicted.
	 */
	public String get(String key) {
		if (cache == null) {
			synchronized (localCache) {
				return (String) localCache.get(key);
			}
		}
		Element e = cache.get(key);
		if (e == null) {
			return null;
		}
		return (String) e.getValue();
	}

}
