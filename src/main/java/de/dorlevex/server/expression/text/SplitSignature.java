/*
 * Registers SPLIT with two string parameters, the text and the delimiter, and creates a
 * SplitFunction bound to this signature for the given model.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class SplitSignature extends BasicTextSignature
{
    @Override
    public String getName()
    {
        return "SPLIT";
    }

    @Override
    public Function create(Model model)
    {
        return new SplitFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[]
        {
            Expression.TYPE_STRING,
            Expression.TYPE_STRING
        };
    }
}
