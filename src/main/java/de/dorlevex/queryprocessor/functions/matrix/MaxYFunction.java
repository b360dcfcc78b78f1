/*
 * Implements MAX_Y, which returns the last row index of the pivot table as a single Long. It needs
 * no arguments and reads only the height from the MatrixData attached to the matrix.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MaxYFunction extends FunctionImpl
{
    public MaxYFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter)
        throws IOlapException
    {
        List<Long> result = new ArrayList<>();
        MatrixData data = (MatrixData)matrix.getUserObject();
        if (data == null) {
            throw new IOlapError("The function " + getSignature().getName() + "() must " +
                "cannot be used outside pivot-tables");
        }
        // Height minus one gives the last index: a table 8 rows tall yields 7, and a height of 0
        // yields -1.
        result.add(new Long(data.getHeight() - 1));
        return result.iterator();
    }

    public ExpressionType calcReturnType()
    {
        return TYPE_INTEGER;
    }

    public boolean isConstant()
    {
        return false;
    }
}
