/*
 * Registers MAX_Y in the Matrix group as a parameterless function. create returns a MaxYFunction,
 * which reports the last row index of the current pivot table.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class MaxYSignature extends MatrixSignatureImpl
{
    public String getName()
    {
        return "MAX_Y";
    }

    public Function create(Model model)
    {
        return new MaxYFunction(model, this);
    }

    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[] { };
    }
}
