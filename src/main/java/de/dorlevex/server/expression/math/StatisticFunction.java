/*
 * Shared base for functions that model a measure over a sequence of keys: parameter 0 is the
 * measure, 1 the source keys and 2 the target keys. buildId gives the cache id that subclasses use
 * for matrix attributes, and findDistance measures how far along the key chain a target lies.
 * getSourceCoordinates reports the cells that the model reads.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.MultipleIterator;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class StatisticFunction extends FunctionImpl {
	public StatisticFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, Filter filter)
			throws IOlapException {
		// The visited flag has its own prefix, so it does not collide with the model attributes.
		// Once it is set, later calls for the same id return nothing, so the source cells are
		// reported once per matrix.
		String id = "sourcecoordinates." + buildId(process, matrix, filter);
		if (matrix.getAttribute(id) != null) {
			return new EmptyIterator<Filter>();
		}
		matrix.setAttribute(id, Boolean.TRUE);

		List<Iterator<Filter>> iterators = new ArrayList<Iterator<Filter>>();
		@SuppressWarnings("unchecked")
		Iterator<Key> keys = (Iterator<Key>) getParameter(1).calc(process, matrix, filter);
		while (keys.hasNext()) {
			Key key = keys.next();
			Filter subFilter = new Filter(filter, key);
			// Only keys where the measure reads the cube contribute coordinates, and the collected
			// iterators are chained in key order.
			if (getParameter(0).isAccessingCube(process, matrix, subFilter)) {
				iterators.add(getParameter(0).getSourceCoordinates(process, matrix, subFilter));
			}
		}
		return new MultipleIterator<Filter>(iterators);
	}

	protected static int findDistance(Key key1, Key key2) throws IOlapException {
		int distance = 0;
		// Walks forward from key1 only, counting steps until it meets key2: if key1's next is B
		// and B's next is C, then C is 2 steps away. Reaching the end of the chain, or a null key,
		// gives -1, so a key2 that lies before key1 is never found.
		while (key1 != null && key2 != null) {
			if (key1.equals(key2)) {
				return distance;
			}
			key1 = key1.getNext();
			distance++;
		}
		return -1;
	}

	protected String buildId(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Filter idFilter = filter.getCopy();
		@SuppressWarnings("unchecked")
		Iterator<Key> filterIterator = (Iterator<Key>) getParameter(2).calc(process, matrix, filter);
		if (filterIterator.hasNext()) {
			Key filterKey = filterIterator.next();
			if (filterKey != null) {
				// Removing the target keys' dimension gives every target in that dimension the
				// same id, so one fitted model serves all of them. Only the first target key is
				// inspected.
				idFilter.removeDimension(filterKey.getDimension());
			}
		}
		return toString() + "." + getParameter(0).toString() + "." + getParameter(1).toString() + "."
				+ idFilter.toString();
	}
}
