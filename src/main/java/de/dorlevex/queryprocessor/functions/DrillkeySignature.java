/*
 * Registers DRILLKEY with one integer parameter, the drill distance. It defaults to 0, so
 * DRILLKEY() asks for the current level. create binds each new DrillkeyFunction to this signature.
 */
package de.dorlevex.queryprocessor.functions;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class DrillkeySignature extends SignatureImpl
{
    public String getName()
    {
        return "DRILLKEY";
    }

    public Function create(Model model)
    {
        return new DrillkeyFunction(model, this);
    }

    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[] { Expression.TYPE_INTEGER };
    }

    public Object[] getDefaultValues()
    {
        return new Object[] { new Integer(0) };
    }
}
