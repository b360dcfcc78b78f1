package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * FAMILY( <key> ): every key together with all its descendants, each parent before its children.
 */
public class FamilySignature extends BasicKeySignature {

	public String getName() {
		return "FAMILY";
	}

	public Function create(Model model) {
		return new FamilyFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY };
	}

}
