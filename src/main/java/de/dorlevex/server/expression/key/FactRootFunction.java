package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.SingleValueIterator;

import java.util.Iterator;

/**
 * Returns the root key of the model's fact dimension, the fact counterpart of NONFACTROOTS. It
 * ignores the matrix and the filter.
 */
public class FactRootFunction extends BasicKeyFunction {

	public FactRootFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public ExpressionType calcReturnType() {
		return getModel().getFactDimension().getExpressionType();
	}

	@Override
	public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		return new SingleValueIterator<Key>(getModel().getFactDimension().getRootKey());
	}
}
