/*
 * Extracts from each string the part between a zero-based start index and an exclusive end index,
 * both clamped to the string. calc reads only the first value of each index argument. It returns
 * an empty or null result before the text argument is evaluated. SubstrIterator applies the same
 * bounds lazily to every string.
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
import java.util.List;

public class SubstrFunction extends BasicTextFunction
{
    private class SubstrIterator extends BasicIteratorWrapper<String>
    {
        private int _min;
        private int _max;

        public SubstrIterator(Iterator<?> iterator, int min, int max)
        {
            super(iterator);
            _min = min;
            _max = max;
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
                // Start is clamped to 0..length and end to at most length: "hello" with 1 and 3
                // gives "el", and with -2 and 99 gives "hello".
                int min = Math.max(0, Math.min(_min, s.length()));
                int max = Math.min(_max, s.length());
                if (min < max)
                {
                    return s.substring(min, max);
                }
                // An empty or inverted range yields null rather than an empty string, e.g. "hello"
                // with 3 and 3, or with start 7, which clamps to 5.
                return null;
            }
            return null;
        }
    }

    public SubstrFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        List<?> listMin = buildList(getParameter(1).calc(process, matrix, filter), matrix);
        List<?> listMax = buildList(getParameter(2).calc(process, matrix, filter), matrix);
        // Either index argument without values makes the whole result empty; a null first value
        // makes it null.
        if (listMin.size() == 0 || listMax.size() == 0)
        {
            return createEmptyResult();
        }
        Number min = (Number) listMin.get(0);
        if (min == null)
        {
            return createNullResult();
        }
        Number max = (Number) listMax.get(0);
        if (max == null)
        {
            return createNullResult();
        }
        Iterator<?> iterator = getParameter(0).calc(process, matrix, filter);
        return new SubstrIterator(iterator, min.intValue(), max.intValue());
    }
}
