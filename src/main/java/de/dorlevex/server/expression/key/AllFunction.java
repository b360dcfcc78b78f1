package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.DimensionExpression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.MultipleIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * ALL( <dimension> ) returns every key of the dimension: the root first, then each key followed by
 * its descendants. A plain dimension name is read without evaluation, like in LEVEL; for any other
 * key expression the dimensions of its keys are used, each once, in the order they first occur.
 */
public class AllFunction extends BasicKeyFunction {

	public AllFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

	@Override
	public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Set<Dimension> dimensions = new LinkedHashSet<Dimension>();
		Expression subExpression = getParameter(0);
		if (subExpression instanceof DimensionExpression) {
			dimensions.add(((DimensionExpression) subExpression).getDimension());
		} else {
			Iterator<?> keys = subExpression.calc(process, matrix, filter);
			while (keys.hasNext()) {
				Key key = (Key) keys.next();
				if (key != null) {
					dimensions.add(key.getDimension());
				}
			}
		}
		List<Iterator<Key>> result = new ArrayList<Iterator<Key>>();
		for (Dimension dimension : dimensions) {
			result.add(new FamilyFunction.FamilyIterator(process, Collections.singletonList(dimension.getRootKey()).iterator()));
		}
		return new MultipleIterator<Key>(result);
	}
}
