/*
 * Describes the AND function: its name and operator text, a priority of 2, and a factory for
 * AndFunction. It declares no fixed parameter types and reports boolean as the open parameter
 * type, matching AndFunction's loop over however many parameters it has.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class AndSignature extends BasicBooleanSignature
{

    public String getName()
    {
        return "AND";
    }

    @Override
    public String getOperator()
    {
        return "AND";
    }

    public int getPriority()
    {
        return 2;
    }

    public Function create(Model model)
    {
        return new AndFunction(model, this);
    }

    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[0];
    }

    @Override
    public ExpressionType getOpenParameterType()
    {
        return Expression.TYPE_BOOLEAN;
    }

}
