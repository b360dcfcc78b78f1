/*
 * Registers COLSPAN in the Matrix group through MatrixSignatureImpl. It takes one integer
 * parameter, the header row index, and create returns a ColspanFunction.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ColspanSignature extends MatrixSignatureImpl
{
    public String getName()
    {
        return "COLSPAN";
    }

    public Function create(Model model)
    {
        return new ColspanFunction(model, this);
    }

    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[] { Expression.TYPE_INTEGER };
    }
}
