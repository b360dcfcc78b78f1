/*
 * Implements MATRIX, which reads a rectangular block of pivot-table cells. Each of its four
 * arguments (xmin, ymin, xmax, ymax) may produce several numbers. buildList collects each
 * argument's values into a list, and nested loops expand every combination of the four. For each
 * combination, the cells in that range are read through CellMatrix.getValue and appended to one
 * flat result.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.queryprocessor.cell.CellMatrix;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MatrixFunction extends FunctionImpl
{
    public MatrixFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess context, Matrix matrix, Filter filter)
        throws IOlapException
    {
        MatrixData data = (MatrixData)matrix.getUserObject();
        if (data == null) {
            throw new IOlapError("The function " + getSignature().getName() + "() must " +
                "cannot be used outside pivot-tables");
        }

        List<Object> result = new ArrayList<>();

        // All four arguments are evaluated once, up front, before any null check or loop.
        List<Number> xminList = buildList(getParameter(0).calc(context, matrix, filter), matrix);
        List<Number> yminList = buildList(getParameter(1).calc(context, matrix, filter), matrix);
        List<Number> xmaxList = buildList(getParameter(2).calc(context, matrix, filter), matrix);
        List<Number> ymaxList = buildList(getParameter(3).calc(context, matrix, filter), matrix);
        CellMatrix cells = data.getCells();
        int dataWidth = data.getWidth();
        int dataHeight = data.getHeight();
        for (Number xmin0 : xminList) {
            // A null in any argument returns the null result at once, discarding values already
            // collected.
            if (xmin0 == null) {
                return createNullResult();
            }
            for (Number ymin0 : yminList) {
                if (ymin0 == null) {
                    return createNullResult();
                }
                for (Number xmax0 : xmaxList) {
                    if (xmax0 == null) {
                        return createNullResult();
                    }
                    for (Number ymax0 : ymaxList) {
                        if (ymax0 == null) {
                            return createNullResult();
                        }
                        // Integer.MIN_VALUE marks an omitted argument
                        int xmin = xmin0.intValue();
                        if (xmin == Integer.MIN_VALUE) {
                            xmin = data.getX();
                        }
                        int ymin = ymin0.intValue();
                        if (ymin == Integer.MIN_VALUE) {
                            ymin = data.getY();
                        }
                        
                        int xmax = xmax0.intValue();
                        if (xmax == Integer.MIN_VALUE) {
                            xmax = xmin;
                        }
                        int ymax = ymax0.intValue();
                        if (ymax == Integer.MIN_VALUE) {
                            ymax = ymin;
                        }
                        
                        // The order is column by column. For xmin 0, xmax 1, ymin 0, ymax 1,
                        // values come as (0,0), (0,1), (1,0), (1,1). An xmin above xmax adds
                        // nothing.
                        for (int x = xmin; x <= xmax; x++) {
                            for (int y = ymin; y <= ymax; y++) {
                                Object value = null;
                                // Positions outside the table still contribute a null. Each
                                // combination therefore adds exactly (xmax-xmin+1)*(ymax-ymin+1)
                                // entries when the range is non-empty.
                                if (x >= 0 && x < dataWidth && 
                                    y >= 0 && y < dataHeight) {
                                    value = cells.getValue(matrix, x, y);
                                    result.add(value);
                                } else {
                                    result.add(null);
                                }
                            }
                        }
                    }
                } 
            } 
        } 

        return result.iterator();
    }

    public ExpressionType calcReturnType()
    {
        return Expression.TYPE_VALUE;
    }

    public boolean isConstant()
    {
        return false;
    }

}
