/*
 * Yields TRUE when its one parameter produces at least one non-null value, and FALSE otherwise.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class ExistsFunction extends BasicBooleanFunction
{
    public ExistsFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        Iterator<?> result = getParameter(0).calc(process, matrix, filter);
        // Stops at the first non-null value. Example: [null, 7] gives TRUE, while an empty result
        // or [null, null] gives FALSE, never null.
        while (result.hasNext())
        {
            Object value = result.next();
            if (value != null)
            {
                return BooleanHelper.createResult(true);
            }
        }
        return BooleanHelper.createResult(false);
    }

}
