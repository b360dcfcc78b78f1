/*
 * Registers REGEXP with two string parameters, the text and the pattern, and creates a
 * RegexpFunction bound to this signature for the given model.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class RegexpSignature extends BasicTextSignature
{
    @Override
    public String getName()
    {
        return "REGEXP";
    }

    @Override
    public Function create(Model model)
    {
        return new RegexpFunction(model, this);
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
