/*
 * Implements MIN_X, which returns the header width of the pivot table as a single Long. It needs
 * no arguments and reads only MatrixData, which must be attached to the matrix or an IOlapError is
 * raised.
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

public class MinXFunction extends FunctionImpl
{
    public MinXFunction(Model model, Signature signature)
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
        // The header width is returned unchanged. A header 2 columns wide gives 2, the index just
        // past columns 0 and 1.
        result.add(new Long(data.getHeaderWidth()));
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
