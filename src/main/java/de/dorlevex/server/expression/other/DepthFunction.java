package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.DimensionExpression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Returns the number of levels of a dimension (level 0, the root, up to depth minus 1). A literal
 * dimension argument is read directly without evaluation and gives one value. Otherwise each key
 * gives the value of its dimension, so the result stays aligned with the keys, and a null key gives
 * null.
 */
public class DepthFunction extends FunctionImpl {

	public DepthFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		List<Long> result = new ArrayList<Long>();
		if (getParameter(0) instanceof DimensionExpression) {
			result.add(get(((DimensionExpression) getParameter(0)).getDimension()));
		} else {
			Iterator<?> keys = getParameter(0).calc(process, matrix, filter);
			while (keys.hasNext()) {
				Key key = (Key) keys.next();
				result.add(key == null ? null : get(key.getDimension()));
			}
		}
		return result.iterator();
	}

	private Long get(Dimension dimension) throws IOlapException {
		return Long.valueOf(dimension.getDepth());
	}

	public ExpressionType calcReturnType() {
		return TYPE_INTEGER;
	}

	public boolean isConstant() {
		return false;
	}
}
