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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * FIND( <dimension>, <text> [, <pattern>] ) looks keys up in a dimension. Without pattern (or
 * FALSE) each text is a key id, as in Product:'id'; with TRUE each text is a wildcard pattern
 * (* and ?) matched against the dimension's default text attribute. The parser also builds this
 * function with two parameters for dimension('text'). Texts that match nothing add no key.
 */
public class FindFunction extends BasicKeyFunction {

	public FindFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

	@Override
	public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		// A plain dimension name is taken as it is; for key expressions the dimensions of the keys
		// are searched.
		Set<Dimension> dimensions = new LinkedHashSet<Dimension>();
		Expression dimensionExpression = getParameter(0);
		if (dimensionExpression instanceof DimensionExpression) {
			dimensions.add(((DimensionExpression) dimensionExpression).getDimension());
		} else {
			Iterator<?> keys = dimensionExpression.calc(process, matrix, filter);
			while (keys.hasNext()) {
				Key key = (Key) keys.next();
				if (key != null) {
					dimensions.add(key.getDimension());
				}
			}
		}

		boolean pattern = false;
		if (countParameters() > 2) {
			Iterator<?> p = getParameter(2).calc(process, matrix, filter);
			if (p.hasNext()) {
				Boolean b = (Boolean) p.next();
				pattern = b != null && b.booleanValue();
			}
		}

		List<Key> result = new ArrayList<Key>();
		Iterator<?> texts = getParameter(1).calc(process, matrix, filter);
		while (texts.hasNext()) {
			Object text = texts.next();
			if (text == null) {
				continue;
			}
			for (Dimension dimension : dimensions) {
				if (pattern) {
					Iterator<Key> found = dimension.findKeysByPattern(text.toString(), dimension.getDefaultTextAttribute());
					while (found.hasNext()) {
						Key key = found.next();
						if (key != null) {
							result.add(key);
						}
					}
				} else {
					Key key = dimension.findKey(process, text.toString());
					if (key != null) {
						result.add(key);
					}
				}
			}
		}
		return result.iterator();
	}
}
