/*
 * Implements ITERATIONKEY, which returns the key of the header at the current x,y position of the
 * pivot table. Unlike DRILLKEY and DRILLLEVEL, it has no path for the phase before the cell matrix
 * exists and raises an IOlapError there. The iterator holds one key, or none when the cell has no
 * header or the header has no key.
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
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IterationkeyFunction extends FunctionImpl
{
    public IterationkeyFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter)
        throws IOlapException
    {
        MatrixData data = (MatrixData)matrix.getUserObject();
        if (data == null) {
            throw new IOlapError("The function " + getSignature().getName() + "() must " +
                "cannot be used outside pivot-tables");
        }

        if (data.getCells() == null) {
            // The key is read from the header grid, so a null cell matrix cannot be answered from
            // MatrixData alone.
            throw new IOlapError("Unable to use ITERATIONKEY before table-creation");
        }

        int x = data.getX();
        int y = data.getY();
        CellMatrix cells = data.getCells();

        List<Key> result = new ArrayList<>();
        ExpandedHeader header = cells.getHeader(x, y);
        if (header != null && header.getKey() != null) {
            result.add(header.getKey());
        }

        return result.iterator();
    }

    public ExpressionType calcReturnType()
    {
        return TYPE_KEY;
    }

    public boolean isConstant()
    {
        return false;
    }
}
