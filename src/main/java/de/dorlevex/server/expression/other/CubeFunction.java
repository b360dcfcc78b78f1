/*
 * Reads a cube value at coordinates built from the current filter, replaced or extended by the
 * keys that the parameters yield. getSourceFilter builds those coordinates and is shared by calc,
 * getSourceCoordinates and getFact. The parameter keys are read from the current filter, and the
 * result is looked up in the matrix.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.ConstValueExpression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.FactHelper;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.SingleValueIterator;

import java.util.Iterator;

public class CubeFunction extends FunctionImpl {

	/**
	 * Taken from the model at construction, and used to size the per-dimension flags in
	 * getSourceFilter.
	 */
	private int dimensionCount;

	public CubeFunction(Model model, Signature signature) {
		super(model, signature);
		this.dimensionCount = model.countDimensions();
	}

	/**
	 * Checks for interruption first; a null matrix throws, because the value can only be read from
	 * a query's matrix.
	 */
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		process.checkInterrupt();
		if (matrix == null) {
			throw new IOlapException("CUBE-expression " + this + " can't be evaluated outside queries");
		}
		Filter sourceFilter = getSourceFilter(process, matrix, filter);
		return matrix.getValue(sourceFilter, true);
	}

	public Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, Filter filter)
			throws IOlapException {
		// Without parameters the coordinates are just the incoming filter.
		if (countParameters() == 0) {
			return new SingleValueIterator<Filter>(filter);
		}
		Filter result = getSourceFilter(process, matrix, filter);
		// Parameters that themselves access the cube add their own source coordinates to the
		// combined filter, so the result also covers the cells they read.
		for (int n = 0; n < countParameters(); n++) {
			if (getParameter(n).isAccessingCube(process, matrix, filter)) {
				Iterator<Filter> f = getParameter(n).getSourceCoordinates(process, matrix, filter);
				while (f.hasNext()) {
					result.add(f.next());
				}
			}
		}
		return new SingleValueIterator<Filter>(result);
	}

	/**
	 * The first key of a dimension replaces that dimension's selection in the copied filter, and
	 * later keys of the same dimension are added to it. Example: keys A then B of one dimension
	 * give a filter with A and B for it, and the incoming selection for that dimension is dropped.
	 */
	private Filter getSourceFilter(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		if (countParameters() == 0) {
			return filter;
		}
		// Flags are indexed by the model's dimension ordinal and reset on each call, so
		// replacement happens once per call.
		boolean changedDimensions[] = new boolean[dimensionCount];
		Filter result = filter.getCopy();
		for (int n = 0; n < countParameters(); n++) {
			Expression e = getParameter(n);
			@SuppressWarnings("unchecked")
			Iterator<Key> iterator = (Iterator<Key>) e.calc(process, matrix, filter);
			iterator = makeSecure(process, matrix, filter, iterator);
			// A parameter that yields no keys makes the whole filter a fresh model filter, without
			// the other selections.
			if (!iterator.hasNext()) {
				return new Filter(getModel());
			}
			while (iterator.hasNext()) {
				process.checkInterrupt();
				Key key = iterator.next();
				// Null keys are ignored and leave the dimension unchanged.
				if (key != null) {
					int ordinal = getModel().getOrdinal(key.getDimension());
					if (!changedDimensions[ordinal]) {
						result.setKey(key);
						changedDimensions[ordinal] = true;
					} else {
						result.addKey(key);
					}
				}
			}
		}
		return result;
	}

	/**
	 * When a constant parameter holds a key of the fact dimension, the fact's type is returned.
	 * Otherwise, or if looking it up throws, the type is double.
	 */
	public ExpressionType calcReturnType() {
		try {
			for (int n = 0; n < countParameters(); n++) {
				Expression expression = getParameter(n);
				if (expression instanceof ConstValueExpression) {
					ConstValueExpression constExpression = (ConstValueExpression) expression;
					for (Object value : constExpression.getValues()) {
						if ((value != null) && (value instanceof Key)) {
							Key key = (Key) value;
							if (key.getDimension().isFactDimension()) {
								return FactHelper.getFactType(key);
							}
						}
					}
				}
			}
		} catch (IOlapException e) {
			// fall back to the default type
		}
		return TYPE_DOUBLE;
	}

	public boolean isAccessingCube(IOlapProcess process, Matrix matrix, Filter filter) {
		return true;
	}

	/**
	 * The fact is the fact-dimension key of the combined source filter.
	 */
	public Key getFact(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Dimension factDimension = getModel().getFactDimension();
		return getSourceFilter(process, matrix, filter).getKey(factDimension);
	}

	public boolean isConstant() {
		return false;
	}

}
