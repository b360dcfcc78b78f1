/*
 * Registers TOUPPER with a single string parameter and creates a ToUpperFunction bound to this
 * signature for the given model.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ToUpperSignature extends BasicTextSignature
{
    @Override
    public String getName()
    {
        return "TOUPPER";
    }

    @Override
    public Function create(Model model)
    {
        return new ToUpperFunction(model, this);
    }

    @Override
    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[]
        {
            Expression.TYPE_STRING
        };
    }
}
