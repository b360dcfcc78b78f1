/*
 * Result of a match: the source, a factor, the matched filter and the rest filters, plus a prepare
 * step against a matrix.
 */
package de.dorlevex.server.model;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;

import java.util.Collection;

public interface MatchInfo {

	Matcher getSource();
	int getFactor();
	Filter getFilter();
	Collection<Filter> getRestFilters();
	boolean prepare(Matrix matrix, Collection<Filter> autoFilters) throws IOlapException;
	
}
