/*
 * Registers MATRIX in the Matrix group with four integer parameters: xmin, ymin, xmax and ymax.
 * The defaults make the last three optional. Integer.MIN_VALUE is the marker that MatrixFunction
 * replaces with the current cell position or the matching minimum.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class MatrixSignature extends MatrixSignatureImpl
{
    public String getName()
    {
        return "MATRIX";
    }

    public Function create(Model model)
    {
        return new MatrixFunction(model, this);
    }

    public ExpressionType[] getParameterTypes()
    {
        return new ExpressionType[] { 
            Expression.TYPE_INTEGER, 
            Expression.TYPE_INTEGER,
            Expression.TYPE_INTEGER,
            Expression.TYPE_INTEGER, 
        };
    }

    public Object[] getDefaultValues()
    {
        // xmin gets null rather than the marker, so it has no fallback declared here.
        return new Object[] { 
            null, 
            new Integer(Integer.MIN_VALUE),
            new Integer(Integer.MIN_VALUE),
            new Integer(Integer.MIN_VALUE),
        };
    }
}
