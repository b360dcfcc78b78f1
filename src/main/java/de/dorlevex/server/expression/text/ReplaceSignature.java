/*
 * Registers REPLACE with three string parameters (text, search strings, replacement strings) and
 * creates a ReplaceFunction bound to this signature for the given model.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ReplaceSignature extends BasicTextSignature
{
    @Override
    public String getName()
    {
        return "REPLACE";
    }

    @Override
    public Function create(Model model)
    {
        return new ReplaceFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[]
        {
            Expression.TYPE_STRING,
            Expression.TYPE_STRING,
            Expression.TYPE_STRING
        };
    }
}
