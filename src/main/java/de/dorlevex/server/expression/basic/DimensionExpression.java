/*
 * Evaluates to the keys the section filter holds for one dimension, typed by that dimension's
 * expression type. It has no source coordinates and is not constant, since the keys come from the
 * filter passed to each calc call.
 */
package de.dorlevex.server.expression.basic;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionImpl;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.Iterator;

/**
 * Expression for accessing the keys of a dimension in the current filter.
 * 
 */
public class DimensionExpression extends ExpressionImpl {

	private Dimension _dimension;

	public DimensionExpression(Model model, Dimension dimension) {
		super(model);
		this._dimension = dimension;
	}

	public ExpressionType calcReturnType() {
		return _dimension.getExpressionType();
	}

	public Dimension getDimension() {
		return _dimension;
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix,
			Filter sectionFilter) throws IOlapException {
		// The filter's key collection for the dimension is iterated directly and wrapped by
		// makeSecure.
		return makeSecure(process, matrix, sectionFilter, sectionFilter.getKeys(
				this._dimension).iterator());
	}

	@Override
	public Iterator<Filter> getSourceCoordinates(IOlapProcess process,
			Matrix matrix, Filter sectionFilter) {
		return new EmptyIterator<Filter>();
	}

	@Override
	public String toString() {
		return _dimension.getName();
	}

	public boolean isConstant() {
		return false;
	}

}
