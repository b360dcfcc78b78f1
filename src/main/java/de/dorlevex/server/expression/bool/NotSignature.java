/*
 * Describes the NOT function: one boolean parameter, no operator override, and a factory that
 * creates a NotFunction bound to this signature.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class NotSignature extends BasicBooleanSignature
{

    public String getName()
    {
        return "NOT";
    }

    public Function create(Model model)
    {
        return new NotFunction(model, this);
    }

    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[] { Expression.TYPE_BOOLEAN };
    }

}
