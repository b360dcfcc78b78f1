/*
 * Implements DRILLLEVEL, which returns the depth of the current pivot-table position in the drill
 * hierarchy as a single Long. Before the cell matrix is built, the level comes straight from
 * MatrixData.getDrillLevel. Afterwards it is counted by following getDrillParent from the header
 * at the current x,y cell.
 */
package de.dorlevex.queryprocessor.functions;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.queryprocessor.cell.CellMatrix;
import de.dorlevex.queryprocessor.cell.ExpandedHeader;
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

public class DrilllevelFunction extends FunctionImpl
{
    public DrilllevelFunction(Model model, Signature signature)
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

        if (data.getCells() == null) {
            int value = data.getDrillLevel();
            result.add(new Long(value));
            return result.iterator();
        }

        int x = data.getX();
        int y = data.getY();
        CellMatrix cells = data.getCells();

        ExpandedHeader header = cells.getHeader(x, y);
        if (header != null) {
            // Starting at -1 keeps the header itself from being counted. A header with two
            // ancestors loops three times and yields 2, and a header with no parent yields 0.
            int level = -1;
            while (header != null) {
                level++;
                header = header.getDrillParent();
            }
            result.add(new Long(level));
        } else {
            // A cell with no header reports level 0, the same as a header with no parent.
            result.add(new Long(0));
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
