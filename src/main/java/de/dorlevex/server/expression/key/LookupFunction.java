/*
 * Returns the keys of the first parameter that have data in the matrix under a search filter. That
 * filter is built from the caller's filter with the keys of every further parameter set on it.
 * When the filter uses no formulas and the first parameter is a relative level, the matrix answers
 * the lookup directly; otherwise each key is set on the filter in turn and tested with hasDataFor.
 * getSourceCoordinates builds the same filter with all first-parameter keys set, and each LOOKUP
 * is timed and logged.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.RelativeLevelExpression;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.SingleValueIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LookupFunction extends BasicKeyFunction {
	public LookupFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		// Each Log.push is matched by the Log.pop in the finally block, so the pair holds on every
		// return and exception.
		Log.push(Log.debug("Executing LOOKUP"));
		long start = System.currentTimeMillis();
		int resultSize = 0;
		try {

			Filter searchFilter = getSearchFilter(process, matrix, filter);
			Log.debug("Filter = " + searchFilter);

			// Direct lookup only if the search filter uses no formulas
			if (!matrix.isUsingFormulas(searchFilter)) {
				// Fast path for relative level expressions
				Expression e = getParameter(0);
				if (e instanceof RelativeLevelExpression) {
					RelativeLevelExpression rle = (RelativeLevelExpression) e;
					// The direct path asks the matrix for the level's keys with data and skips the
					// per-key checks below.
					List<Key> result = matrix.lookup(searchFilter, rle.getDimension(), rle.getLevel());
					resultSize = result.size();
					return result.iterator();
				}
			}

			// Otherwise check each key for data
			matrix.process();
			Iterator<Key> i = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);
			List<Key> result = new ArrayList<Key>();
			while (i.hasNext()) {
				Key key = i.next();
				if (key == null) {
					continue;
				}
				// Interrupts are checked once per key, since this loop may run over a whole level.
				process.checkInterrupt();
				// The same search filter receives each key in turn, so every check sees the
				// further parameters' keys together with the current key.
				searchFilter.setKey(key);
				if (matrix.hasDataFor(searchFilter, key.getDimension())) {
					result.add(key);
					resultSize++;
				}
			}
			return result.iterator();
		} finally {
			long duration = System.currentTimeMillis() - start;
			// The duration is logged in seconds, so 1500 ms shows as 1.5s; resultSize is still 0
			// if an exception occurs before counting.
			Log.debug("LOOKUP executed ( " + resultSize + " keys / " + duration / 1000D + "s )");
			Log.pop();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, Filter filter)
			throws IOlapException {
		long start = System.currentTimeMillis();
		Filter searchFilter = getSearchFilter(process, matrix, filter);
		Iterator<Key> i = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);
		// All keys of the first parameter are set on the one filter, so a single filter is
		// returned for the whole selection.
		searchFilter.setKeys(matrix.getProcess(), i);
		long duration = System.currentTimeMillis() - start;
		Log.trace("LOOKUP source filter calculated (" + (duration / 1000D) + "s)");
		return new SingleValueIterator<Filter>(searchFilter);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Filter getSearchFilter(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		// Parameters are evaluated against the caller's filter, while their keys are set on the
		// filter returned by getCopy.
		Filter searchFilter = filter.getCopy();
		for (int n = 1; n < countParameters(); n++) {
			Iterator<?> filterKeys = getParameter(n).calc(process, matrix, filter);
			searchFilter.setKeys(matrix.getProcess(), (Iterator) filterKeys);
		}
		return searchFilter;
	}

	@Override
	public boolean isAccessingCube(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		// Reported as cube access on every call, since both lookup paths query the matrix for
		// data.
		return true;
	}
}
