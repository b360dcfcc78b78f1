/*
 * Registers STARTSWITH with two string parameters, the text and the prefixes, and creates a
 * StartsWithFunction bound to this signature for the given model.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class StartsWithSignature extends BasicTextSignature
{
    @Override
    public String getName()
    {
        return "STARTSWITH";
    }

    @Override
    public Function create(Model model)
    {
        return new StartsWithFunction(model, this);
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
