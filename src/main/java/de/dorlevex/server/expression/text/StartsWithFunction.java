/*
 * Tests each input string for whether it begins with any prefix given by the second argument,
 * yielding one Boolean per element. calc gathers all prefixes once into a list with buildList.
 * StartsWithIterator then checks each text value lazily against that whole list.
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

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class StartsWithFunction extends BasicTextFunction
{
    private static class StartsWithIterator extends BasicIteratorWrapper<Boolean>
    {
        private Collection<String> values;

        public StartsWithIterator(Iterator<?> i, Collection<String> values)
        {
            super(i);
            this.values = values;
        }

        @Override
        public Boolean next()
        {
            String string1 = (String) getNext();
            // A null text value gives null, not false.
            if (string1 == null)
            {
                return null;
            }
            // Null prefixes are skipped and an empty prefix list yields false; with prefixes [x,
            // ab], "abc" gives true. The loop checks every prefix without stopping early.
            boolean startsWith = false;
            for (String string2 : values)
            {
                if (string2 != null)
                {
                    startsWith |= string1.startsWith(string2);
                }
            }
            return startsWith;
        }
    }

    public StartsWithFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        Iterator<?> iterator = getParameter(0).calc(process, matrix, filter);
        List<String> values = buildList(getParameter(1).calc(process, matrix, filter), matrix);
        return new StartsWithIterator(iterator, values);
    }

    /**
     * Reports a boolean result although both parameters are strings.
     */
    @Override
    public ExpressionType calcReturnType()
    {
        return TYPE_BOOLEAN;
    }
}
