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
 * Returns the name of a dimension. A literal dimension argument is read directly without evaluation
 * and gives one value. Otherwise each key gives the value of its dimension, so the result stays
 * aligned with the keys, and a null key gives null.
 */
public class DimensionNameFunction extends FunctionImpl {

	public DimensionNameFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		List<String> result = new ArrayList<String>();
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

	private String get(Dimension dimension) throws IOlapException {
		return dimension.getName();
	}

	public ExpressionType calcReturnType() {
		return TYPE_STRING;
	}

	public boolean isConstant() {
		return false;
	}
}
