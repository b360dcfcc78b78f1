/*
 * Describes the EVAL expression function: its name, its single string parameter, and a factory
 * that builds an EvalFunction bound to the given model and to this signature.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class EvalSignature extends SignatureImpl {

	@Override
	public String getName()
	{
		return "EVAL";
	}

	@Override
	public Function create(Model model)
	{
		return new EvalFunction(model, this);
	}

	public ExpressionType[] getParameterTypes()
	{
		return new ExpressionType[] { Expression.TYPE_STRING };
	}

}
