/*
 * Declares LEVELNAMES with a single key parameter and creates LevelNamesFunction for a model.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class LevelNamesSignature extends SignatureImpl {

	public String getName()
	{
		return "LEVELNAMES";
	}

	public Function create(Model model)
	{
		return new LevelNamesFunction(model, this);
	}

	public ExpressionType[] getParameterTypes()
	{
		return new ExpressionType[] { Expression.TYPE_KEY };
	}

}
