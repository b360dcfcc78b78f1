/*
 * Registers DRILLLEVEL as a function without parameters. create returns a DrilllevelFunction tied
 * to this signature, which reports the drill depth of the current pivot-table cell.
 */
package de.dorlevex.queryprocessor.functions;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class DrilllevelSignature extends SignatureImpl
{
    public String getName()
    {
        return "DRILLLEVEL";
    }

    public Function create(Model model)
    {
        return new DrilllevelFunction(model, this);
    }

    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[] { };
    }
}
