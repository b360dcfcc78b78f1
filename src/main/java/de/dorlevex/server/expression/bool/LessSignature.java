/*
 * Describes the LESS function with operator "<" and operator priority 3, two parameters of any
 * type, and a factory that creates a LessFunction. It extends SignatureImpl directly, so its group
 * comes from SignatureImpl, not from BasicBooleanSignature's "Boolean".
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class LessSignature extends SignatureImpl
{

    public String getName()
    {
        return "LESS";
    }

    @Override
    public String getOperator()
    {
        return "<";
    }

    @Override
    public int getOperatorPriority()
    {
        return 3;
    }

    public Function create(Model model)
    {
        return new LessFunction(model, this);
    }

    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[] { Expression.TYPE_ANY, Expression.TYPE_ANY };
    }

}
