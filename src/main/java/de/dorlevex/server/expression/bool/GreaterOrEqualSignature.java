/*
 * Describes the GREATER_OR_EQUAL function with operator ">=" and operator priority 3. It takes two
 * parameters of any type and has a factory that creates a GreaterOrEqualFunction bound to this
 * signature.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class GreaterOrEqualSignature extends BasicBooleanSignature
{

    public String getName()
    {
        return "GREATER_OR_EQUAL";
    }

    @Override
    public String getOperator()
    {
        return ">=";
    }

    @Override
    public int getOperatorPriority()
    {
        return 3;
    }

    public Function create(Model model)
    {
        return new GreaterOrEqualFunction(model, this);
    }

    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[] { Expression.TYPE_ANY, Expression.TYPE_ANY };
    }

}
