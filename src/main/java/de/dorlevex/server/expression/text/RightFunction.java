/*
 * Yields the last count characters of each string in the first argument. calc reads only the first
 * value of the integer argument, then evaluates the text argument and wraps it in RightIterator,
 * which trims each element lazily.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;

public class RightFunction extends BasicTextFunction
{
    private class RightIterator extends BasicIteratorWrapper<String>
    {
        private int _count;

        public RightIterator(Iterator<?> iterator, int count)
        {
            super(iterator);
            // Negative counts are clamped to 0, so a count of -3 turns "abc" into the empty
            // string.
            _count = Math.max(count, 0);
        }

        @Override
        public String next()
        {
            Object v = getNext();
            if (v == null)
            {
                return null;
            }
            if (v instanceof String)
            {
                String s = (String) v;
                // A count at least as long as the string returns it whole, e.g. "abc" with 5 stays
                // "abc"; otherwise "abcdef" with 2 starts at index 4 and gives "ef".
                if (_count >= s.length())
                {
                    return s;
                }
                return s.substring(s.length() - _count);
            }
            // Values that are not strings map to null.
            return null;
        }
    }

    public RightFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        Iterator<?> iterator = getParameter(1).calc(process, matrix, filter);
        // An empty count argument yields createEmptyResult and a null count yields
        // createNullResult; in both cases the text argument is never evaluated.
        if (!iterator.hasNext())
        {
            return createEmptyResult();
        }
        Number count = (Number) iterator.next();
        if (count == null)
        {
            return createNullResult();
        }
        iterator = getParameter(0).calc(process, matrix, filter);
        // intValue drops any fractional part of the count.
        return new RightIterator(iterator, count.intValue());
    }
}
