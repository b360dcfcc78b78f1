package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * CLUSTER( <key> ): the fewest keys that cover the same members. Keys whose ancestor is listed
 * are dropped, and keys that make up all children of a parent are replaced by that parent.
 */
public class ClusterSignature extends BasicKeySignature {

	public String getName() {
		return "CLUSTER";
	}

	public Function create(Model model) {
		return new ClusterFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_KEY };
	}

}
