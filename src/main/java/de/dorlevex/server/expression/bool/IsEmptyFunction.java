/*
 * Yields TRUE when its one parameter produces no values at all.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class IsEmptyFunction extends BasicBooleanFunction
{
    public IsEmptyFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        Iterator<?> result = getParameter(0).calc(process, matrix, filter);
        // Only checks for a first element, so a result holding just null is not empty: [null]
        // gives FALSE.
        return BooleanHelper.createResult(!result.hasNext());
    }

}
