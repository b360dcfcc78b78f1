/*
 * Maps each value of the string argument lazily to its length as a Long, so "abc" gives 3 and ""
 * gives 0. Null and non-string values map to null. calcReturnType reports an integer result to
 * match these Long values.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;

public class StrlenFunction extends BasicTextFunction
{
    private class StrlenIterator extends BasicIteratorWrapper<Long>
    {
        public StrlenIterator(Iterator<?> iterator)
        {
            super(iterator);
        }

        @Override
        public Long next()
        {
            Object v = getNext();
            if (v == null)
            {
                return null;
            }
            if (v instanceof String)
            {
                String s = (String) v;
                // String.length counts UTF-16 code units, so a character outside the basic
                // multilingual plane counts as 2.
                return new Long(s.length());
            }
            return null;
        }
    }

    public StrlenFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        Iterator<?> iterator = getParameter(0).calc(process, matrix, filter);
        return new StrlenIterator(iterator);
    }

    @Override
    public ExpressionType calcReturnType()
    {
        return TYPE_INTEGER;
    }
}
