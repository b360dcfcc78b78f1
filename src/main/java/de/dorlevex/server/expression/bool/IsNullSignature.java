/*
 * Describes the ISNULL function: one parameter of any type, no operator override, and a factory
 * that creates an IsNullFunction bound to this signature.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class IsNullSignature extends BasicBooleanSignature
{

    public String getName()
    {
        return "ISNULL";
    }

    public Function create(Model model)
    {
        return new IsNullFunction(model, this);
    }

    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[] { Expression.TYPE_ANY };
    }

}
