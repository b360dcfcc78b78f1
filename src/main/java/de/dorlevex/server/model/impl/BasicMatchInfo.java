package de.dorlevex.server.model.impl;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.MatchInfo;
import de.dorlevex.server.model.Matcher;

import java.util.Collection;

/**
 * Musterinformationen f√ºr eine Quelle
 */

public class BasicMatchInfo implements MatchInfo {

	/**
	 * Der Matcher
	 */
	private Matcher matcher;

	/**
	 * Der Filter
	 */
	private Filter filter;
	
	/**
	 * Unmatched remainder of the tested filter. BasicMatcher always passes a list, possibly empty.
	 */
	private Collection<Filter> restFilters;

	/**
	 * Erzeuge die Musterinformation
	 * 
	 * @param matcher Der Matcher
	 * @param filter  Der Filter
	 */
	public BasicMatchInfo(Matcher matcher, Filter filter,Collection<Filter> restFilters) {
		this.matcher = matcher;
		this.filter = filter;
		this.restFilters = restFilters;
	}

	/**
	 * Ermittle den Factor
	 * 
	 * @return der Factor
	 */
	@Override
	public int getFactor() {
		// Always 0.
		return 0;
	}

	/**
	 * Ermittle den Matcher
	 * 
	 * @return Der Matcher
	 */
	@Override
	public Matcher getSource() {
		return matcher;
	}

	/**
	 * Liefere den Filter
	 * 
	 * @return der Filter
	 */
	@Override
	public Filter getFilter() {
		return filter;
	}

	/**
	 * Bereite die Musterinformationen √ºber den Filter vor
	 * 
	 * @param matrix         Die Matrix
	 * @param newToDoFilters Eine Liste auf die die neu zu erzeugenden
	 *                       Quell-Filter abgelegt werden.
	 * @return true, wenn bereits alles vorhanden ist (z.B. wenn der Filter eine
	 *         Datenquelle darstellt)
	 */
	@Override
	public boolean prepare(Matrix matrix, Collection<Filter> newToDoFilters) throws IOlapException {
		// Always false: nothing counts as already present, and no source filters are added.
		return false;
	}

	@Override
	public Collection<Filter> getRestFilters() {
		return restFilters;
	}

}
