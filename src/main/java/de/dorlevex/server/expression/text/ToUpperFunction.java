/*
 * Upper-cases each string of the single argument lazily through ToUpperIterator; null and
 * non-string values map to null.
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

public class ToUpperFunction extends BasicTextFunction
{
    private class ToUpperIterator extends BasicIteratorWrapper<String>
    {
        public ToUpperIterator(Iterator<?> iterator)
        {
            super(iterator);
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
                // toUpperCase without arguments uses the default locale, so results can differ
                // between JVMs with different locale settings.
                return s.toUpperCase();
            }
            return null;
        }
    }

    public ToUpperFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        Iterator<?> iterator = getParameter(0).calc(process, matrix, filter);
        return new ToUpperIterator(iterator);
    }
}
