/*
 * Negates a boolean parameter value by value. In both the Filter and the Coordinate overload, calc
 * wraps the parameter's result in a NotIterator that flips each value lazily as it is read.
 * optimize removes double negation.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class NotFunction extends BasicBooleanFunction
{
    /**
     * Turns TRUE into FALSE and FALSE into TRUE; null or any non-Boolean value becomes null. It
     * holds the wrapped iterator and reads it only when next is called.
     */
    public static class NotIterator implements Iterator<Boolean>
    {
        private Iterator<?> _iterator;

        public NotIterator(Iterator<?> iterator)
        {
            _iterator = iterator;
        }

        public boolean hasNext()
        {
            return _iterator.hasNext();
        }

        public Boolean next()
        {
            Object next = _iterator.next();
            if (Boolean.TRUE.equals(next))
            {
                return Boolean.FALSE;
            }
            if (Boolean.FALSE.equals(next))
            {
                return Boolean.TRUE;
            }
            return null;
        }

        /**
         * Does nothing, so values cannot be removed through this iterator.
         */
        public void remove()
        {
        }
    }

    public NotFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        Iterator<?> result = getParameter(0).calc(process, matrix, filter);
        return new NotIterator(result);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Coordinate coordinate) throws IOlapException
    {
        Iterator<?> result = getParameter(0).calc(process, matrix, coordinate);
        return new NotIterator(result);
    }

    @Override
    public Expression optimize(IOlapProcess process) throws IOlapException
    {
        Expression e;
        e = getParameter(0).optimize(process);
        // Example: NOT(NOT(x)) returns the optimized x. The inner parameter is optimized first, so
        // a NotFunction produced by that optimization is also unwrapped.
        if (e instanceof NotFunction)
        {
            NotFunction notFunction = (NotFunction) e;
            return notFunction.getParameter(0).optimize(process);
        }
        return super.optimize(process);
    }

}
