/*
 * Compares the values of two parameters pairwise, in step, and yields TRUE only if every pair
 * passes the subclass's executeOperator and both sequences end together. Numbers of any kind are
 * widened to Double before comparing. A null on either side yields null, and values of different
 * classes make the comparison false.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public abstract class ComparatorFunction extends BasicBooleanFunction
{
    public ComparatorFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        Iterator<?> result1 = getParameter(0).calc(process, matrix, filter);
        Iterator<?> result2 = getParameter(1).calc(process, matrix, filter);
        // Pairs are taken position by position; the first failing pair returns false without
        // reading further.
        while (result1.hasNext() && result2.hasNext())
        {
            Object value1 = result1.next();
            Object value2 = result2.next();
            if (value1 == null || value2 == null)
            {
                return createNullResult();
            }
            if (value1 instanceof Number)
            {
                // Widening lets an Integer 3 and a Long 3 compare as the same Double 3.0.
                value1 = new Double(((Number) value1).doubleValue());
            }
            if (value2 instanceof Number)
            {
                value2 = new Double(((Number) value2).doubleValue());
            }
            // Example: the string "1" against the number 1 gives false, since String and Double
            // differ. As a result, executeOperator always receives two values of one class.
            if (value1.getClass() != value2.getClass())
            {
                return BooleanHelper.createResult(false);
            }
            else if (!executeOperator(value1, value2))
            {
                return BooleanHelper.createResult(false);
            }
        }
        // Example: [1] against [1, 2] gives false, because one side still has values; two empty
        // results give TRUE.
        if (!(result1.hasNext() || result2.hasNext()))
        {
            return BooleanHelper.createResult(true);
        }
        return BooleanHelper.createResult(false);
    }

    protected abstract boolean executeOperator(Object value1, Object value2);
}
