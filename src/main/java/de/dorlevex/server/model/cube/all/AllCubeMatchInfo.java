/*
 * Combines the MatchInfos found by AllCube into one with no source and a fixed factor of 1.
 */
package de.dorlevex.server.model.cube.all;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.MatchInfo;
import de.dorlevex.server.model.Matcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AllCubeMatchInfo implements MatchInfo {

	private Filter filter;

	private List<MatchInfo> infos;

	public AllCubeMatchInfo(Filter filter, List<MatchInfo> infos) {
		this.filter = filter;
		this.infos = infos;
	}

	@Override
	public Matcher getSource() {
		return null;
	}

	@Override
	public int getFactor() {
		return 1;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	@Override
	public Collection<Filter> getRestFilters() {
		// Concatenates each part's rest filters in list order and keeps duplicates.
		List<Filter> rest = new ArrayList<Filter>();
		for (MatchInfo info : infos) {
			rest.addAll(info.getRestFilters());
		}
		return rest;
	}

	@Override
	public boolean prepare(Matrix matrix, Collection<Filter> newToDoFilters)
			throws IOlapException {
		boolean any = false;
		for (MatchInfo info : infos) {
			// Prepares every part without stopping at the first true, so each can add to
			// newToDoFilters; the result is true if any part returned true.
			if (info.prepare(matrix, newToDoFilters)) {
				any = true;
			}
		}
		return any;
	}

}
