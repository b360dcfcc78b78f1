package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * FIND( <dimension>, <text>, <pattern> ): with pattern FALSE (the default) the key with the id text,
 * with pattern TRUE the keys whose default text matches the wildcard pattern (* and ?).
 */
public class FindSignature extends BasicKeySignature {

	public String getName() {
		return "FIND";
	}

	public Function create(Model model) {
		return new FindFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY, Expression.TYPE_STRING, Expression.TYPE_BOOLEAN };
	}

	public Object[] getDefaultValues() {
		// Dimension and text are required; the search is by id unless TRUE is given.
		return new Object[] { null, null, Boolean.FALSE };
	}

}
