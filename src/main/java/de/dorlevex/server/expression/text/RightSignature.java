/*
 * Registers RIGHT with a string and an integer parameter and creates a RightFunction bound to this
 * signature for the given model.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class RightSignature extends BasicTextSignature
{
    @Override
    public String getName()
    {
        return "RIGHT";
    }

    @Override
    public Function create(Model model)
    {
        return new RightFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[]
        {
            Expression.TYPE_STRING,
            Expression.TYPE_INTEGER
        };
    }
}
