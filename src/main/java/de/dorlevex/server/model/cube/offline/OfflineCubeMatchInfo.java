/*
 * Holds an offline cube's match result: its factor, adjusted filter and rest filters. prepare
 * merges the filter into a per-cube load filter kept in the matrix, creating it on first use, so
 * several matches for one cube load together in OfflineCube.load, which then removes it.
 */
package de.dorlevex.server.model.cube.offline;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.MatchInfo;
import de.dorlevex.server.model.Matcher;

import java.util.Collection;

public class OfflineCubeMatchInfo implements MatchInfo {

	private int factor;
	private OfflineCube cube;
	private Filter filter;
	private Collection<Filter> restFilters;
	
	public OfflineCubeMatchInfo(OfflineCube cube, int factor,
			Filter filter, Collection<Filter> restFilters) {
		this.cube = cube;
		this.factor = factor;
		this.filter = filter;
		this.restFilters = restFilters;
	}
	
	public int getFactor() {
		return factor;
	}
	
	public Matcher getSource() {
		return cube;
	}
	
	public Filter getFilter() {
		return filter;
	}
	
	public Collection<Filter> getRestFilters() {
		return restFilters;
	}
	
	@Override
	public String toString() {
		return "STORE:" + factor;
	}

	public boolean prepare(Matrix matrix, Collection<Filter> newToDoFilters)
		throws IOlapException {
		Filter loadFilter = (Filter)matrix.getCubeUserObject(cube, "loadFilter");
		if (loadFilter == null) {
			loadFilter = new Filter(matrix.getModel(), true);
			matrix.setCubeUserObject(cube, "loadFilter", loadFilter);
		}
		loadFilter.add(filter);
		// No data is read here; loading waits until OfflineCube.load.
		return true;
	}
}
