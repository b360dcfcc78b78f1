/*
 * Implements the DRILLKEY expression function, which takes an integer distance and returns the key
 * that many drill levels above the current pivot-table position. The table context comes from the
 * MatrixData attached to the matrix as its user object. Before the cell matrix exists, the lookup
 * goes to MatrixData.getDrillKey. Afterwards, the header at the current x,y cell is walked up
 * through getDrillParent. The iterator holds zero or one key.
 */
package de.dorlevex.queryprocessor.functions;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.queryprocessor.cell.CellMatrix;
import de.dorlevex.queryprocessor.cell.ExpandedHeader;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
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

public class DrillkeyFunction extends FunctionImpl
{
    public DrillkeyFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter)
        throws IOlapException
    {
        List<Key> result = new ArrayList<>();

        // A null distance gives the null result rather than an error.
        Long distance = ExpressionHelper.evalInt(process, getParameter(0), matrix, filter);
        if (distance == null) {
            return createNullResult();
        }

        MatrixData data = (MatrixData)matrix.getUserObject();
        if (data == null) {
            throw new IOlapError("The function " + getSignature().getName() + "() must " +
                "cannot be used outside pivot-tables");
        }
        
        // Without a cell matrix, only MatrixData can answer. A distance it cannot resolve gives
        // the empty result.
        if (data.getCells() == null) {
            Key value = data.getDrillKey(distance.intValue());
            if (value != null) {
                result.add(value);
                return result.iterator();
            }
            return createEmptyResult();
        }

        int x = data.getX();
        int y = data.getY();
        CellMatrix cells = data.getCells();

        ExpandedHeader header = cells.getHeader(x, y);
        if (header != null) {
            // walk up the drill hierarchy by the requested distance
            for (int n = 0; n < distance && header != null; n++) {
                // A distance of 2 calls getDrillParent twice. If the hierarchy is shallower,
                // header becomes null, the loop stops and nothing is added. A distance of 0 or
                // less skips the loop and returns the current header's key.
                header = header.getDrillParent();
            }
            if (header != null) {
                result.add(header.getKey());
            }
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
