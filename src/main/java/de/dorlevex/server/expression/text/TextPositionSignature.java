/*
 * Registers TEXTPOSITION with two string parameters, the text and the patterns, and creates a
 * TextPositionFunction bound to this signature for the given model.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class TextPositionSignature extends BasicTextSignature
{
    @Override
    public String getName()
    {
        return "TEXTPOSITION";
    }

    @Override
    public Function create(Model model)
    {
        return new TextPositionFunction(model, this);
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
