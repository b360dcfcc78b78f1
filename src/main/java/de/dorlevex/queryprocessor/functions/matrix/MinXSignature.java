/*
 * Registers MIN_X in the Matrix group as a parameterless function. create returns a MinXFunction,
 * which reports the header width of the current pivot table.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class MinXSignature extends MatrixSignatureImpl
{
    public String getName()
    {
        return "MIN_X";
    }

    public Function create(Model model)
    {
        return new MinXFunction(model, this);
    }

    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[] { };
    }
}
