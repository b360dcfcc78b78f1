/*
 * Registers MAX_X in the Matrix group as a parameterless function. create returns a MaxXFunction,
 * which reports the last column index of the current pivot table.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class MaxXSignature extends MatrixSignatureImpl
{
    public String getName()
    {
        return "MAX_X";
    }

    public Function create(Model model)
    {
        return new MaxXFunction(model, this);
    }

    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[] { };
    }
}
