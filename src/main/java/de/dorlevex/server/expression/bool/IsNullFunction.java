/*
 * Yields TRUE when its one parameter produces no values or any null value, and FALSE otherwise.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class IsNullFunction extends BasicBooleanFunction
{
    public IsNullFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        Iterator<?> result = getParameter(0).calc(process, matrix, filter);
        // An empty result counts as null.
        if (!result.hasNext())
        {
            return BooleanHelper.createResult(true);
        }
        // Stops at the first null. Example: [5, null] gives TRUE and [5, 6] gives FALSE; unlike
        // IsEmptyFunction, [null] also gives TRUE.
        while (result.hasNext())
        {
            Object value = result.next();
            if (value == null)
            {
                return BooleanHelper.createResult(true);
            }
        }
        return BooleanHelper.createResult(false);
    }

}
