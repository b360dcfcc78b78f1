/*
 * Match result that FileCache.matches returns: the cache is the source, and the rest filters list
 * what still needs computing. prepare always returns true.
 */
package de.dorlevex.server.model.cube.cache;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.MatchInfo;
import de.dorlevex.server.model.Matcher;

import java.util.Collection;

public class FileCacheMatchInfo implements MatchInfo {

	private Cache cache;

	private Filter filter;

	private Collection<Filter> restFilters;

	private int factor;

	public FileCacheMatchInfo(Cache cache, Filter filter, int factor,
			Collection<Filter> restFilters) {
		this.cache = cache;
		// FileCache passes a null filter and a factor of 0 here, so callers get their information
		// only from getRestFilters.
		this.filter = filter;
		this.factor = factor;
		this.restFilters = restFilters;
	}

	public Matcher getSource() {
		return cache;
	}

	public int getFactor() {
		return factor;
	}

	public Filter getFilter() {
		return filter;
	}

	public Collection<Filter> getRestFilters() {
		return restFilters;
	}

	@Override
	public String toString() {
		return "CACHE" + ":" + Integer.MAX_VALUE;
	}

	public boolean prepare(Matrix matrix, Collection<Filter> newToDoFilters)
			throws IOlapException {
		return true;
	}

}
