/*
 * Implements COLSPAN. For each row index produced by its single argument, it counts how many
 * columns from the current one onward share the same header value in that row. Values are read
 * through CellMatrix.getValue on the table held in MatrixData. One Long is returned per row index,
 * in argument order, except for rows whose current cell is empty.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.queryprocessor.cell.CellMatrix;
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

public class ColspanFunction extends FunctionImpl
{
    public ColspanFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter)
        throws IOlapException
    {
        if (matrix == null) {
            // A missing matrix gives the null result before the user object is read.
            return createNullResult();
        }
        
        MatrixData data = (MatrixData)matrix.getUserObject();
        if (data == null) {
            throw new IOlapError("The function " + getSignature().getName() + "() must " +
                "cannot be used outside pivot-tables");
        }

        CellMatrix cells = data.getCells();

        List<Long> result = new ArrayList<>();

        Iterator<?> it = getParameter(0).calc(process, matrix, filter);
        while (it.hasNext()) {
            Number yi = (Number)it.next();
            if (yi == null) {
                // A null or out-of-range row index aborts the whole call with the null result,
                // dropping spans already computed for earlier indexes.
                return createNullResult();
            }
            int y = yi.intValue();
            // Only header rows are accepted. With a header height of 2, y must be 0 or 1.
            if (y < 0 || y >= data.getHeaderHeight()) {
                return createNullResult();
            }

            Object headerValue = cells.getValue(matrix, data.getX(), y);
            if (headerValue == null) {
                // An empty current cell adds nothing, so the result can be shorter than the list
                // of row indexes.
                continue;
            }

            // Counts the current column, then every later column with an equal value, stopping at
            // the first different value. For row values A,A,B,A starting at column 0, the span is 2.
            int span = 1;
            for (int x = data.getX() + 1; x < data.getWidth(); x++) {
                Object cellHeaderValue = cells.getValue(matrix, x, y);
                if (cellHeaderValue == null) {
                    // Empty cells are skipped without ending the span, so A,null,A gives a span of
                    // 2.
                    continue;
                }
                if (headerValue.equals(cellHeaderValue)) {
                    span++;
                } else {
                    break;
                }
            }
            result.add(new Long(span));
        }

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
