package de.dorlevex.server.model.formula;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Formula;
import de.dorlevex.server.model.MatchInfo;
import de.dorlevex.server.model.Matcher;

import java.util.Collection;
import java.util.Iterator;

/**
 * Musterinformationen f√ºr eine Formel
 */

public class FormulaMatchInfo implements MatchInfo {

	/**
	 * Die Formel
	 */
	private Formula formula;

	/**
	 * Die Koordinate
	 */
	private Filter filter;
	
	/**
	 * Unmatched remainder of the tested filter, taken from the basic match; may be empty.
	 */
	private Collection<Filter> restFilters;

	/**
	 * Erzeuge die Musterinformation
	 * 
	 * @param formula Die Formel
	 * @param filter  Die Koordinate
	 */
	public FormulaMatchInfo(Formula formula, Filter filter,Collection<Filter> restFilters) {
		this.formula = formula;
		this.filter = filter;
		this.restFilters = restFilters;
	}

	/**
	 * Ermittle die Formel
	 * 
	 * @return Die Formel
	 */
	@Override
	public Matcher getSource() {
		return formula;
	}

	/**
	 * Ermittle den Factor der Formel
	 * 
	 * @return der Factor
	 */
	@Override
	public int getFactor() {
		// Always 0, the same as BasicMatchInfo.
		return 0;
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
	 * Liefere die Rest-Filter
	 * 
	 * @return die Rest-Filter
	 */
	public Collection<Filter> getRestFilters() {
		return restFilters;
	}

	/**
	 * Erzeuge eine textuelle Repr√§sentation
	 * 
	 * @return Textuelle Repr√§sentation
	 */
	public String toString() {
		return "MATCH: " + formula;
	}

	/**
	 * Bereite die Musterinformationen √ºber den Filter vor
	 * 
	 * @param matrix         Die Matrix
	 * @param newToDoFilters Eine Liste auf die die neu zu erzeugenden
	 *                       Quell-Filter abgelegt werden.
	 */
	@Override
	public boolean prepare(Matrix matrix, Collection<Filter> newToDoFilters) throws IOlapException {
		// Push and pop are guarded by the same trace check. The finally block keeps the log
		// nesting balanced when the source lookup throws.
		final boolean trace = Log.isTrace();
		try {
			if (trace) {
				Log.push(Log.trace("Adding source ToDo-Entries"));
			}
			// Every coordinate the formula reads is added to newToDoFilters for the caller.
			Iterator<Filter> sourceFilters = formula.getSourceCoordinates(matrix.getProcess(), matrix, filter);
			while (sourceFilters.hasNext()) {
				Filter source = sourceFilters.next();
				if (Log.isTrace()) {
					Log.trace("Add " + source);
				}
				newToDoFilters.add(source);
			}
			// Always true once the sources are queued, unlike BasicMatchInfo, which returns false.
			return true;
		} finally {
			if (trace) {
				Log.pop();
			}
		}
	}

}
