package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * Function returning the list of keys in the selection of first key parameters
 * (iterator), which has data for specified keys of the further parameters.
 * 
 */
public class LookupSignature extends BasicKeySignature {
	public LookupSignature() {
	}

	public String getName() {
		return "LOOKUP";
	}

	public Function create(Model model) {
		return new LookupFunction(model, this);
	}

	@Override
	public ExpressionType[] getParameterTypes() {
		// The first key parameter supplies the candidate keys.
		return new ExpressionType[] { Expression.TYPE_KEY };
	}

	@Override
	public ExpressionType getOpenParameterType() {
		// Any number of further key parameters set the coordinates where data must exist.
		return Expression.TYPE_KEY;
	}
}
