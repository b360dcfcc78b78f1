/*
 * Replaces, in each string of the first argument, a list of search strings with the corresponding
 * replacement strings. calc collects arguments 2 and 3 into lists with buildList and requires them
 * to be equally long. It then wraps the evaluated text stream in ReplaceIterator, which applies
 * the pairs lazily and in list order to each element.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;
import de.dorlevex.util.StringHelper;

import java.util.Iterator;
import java.util.List;

public class ReplaceFunction extends BasicTextFunction
{
    private static class ReplaceIterator extends BasicIteratorWrapper<String>
    {
        private List<String> before;
        private List<String> after;

        public ReplaceIterator(Iterator<?> iterator, List<String> before, List<String> after)
        {
            super(iterator);
            this.before = before;
            this.after = after;
        }

        @Override
        public String next()
        {
            String s = (String) getNext();
            if (s == null)
            {
                return null;
            }
            // Each pair works on the output of the previous one, so text produced by an earlier
            // replacement can be matched by a later search string.
            for (int n = 0; n < before.size(); n++)
            {
                String b = before.get(n);
                String a = after.get(n);
                // A null in either list makes the whole element null instead of just skipping that
                // pair.
                if (b == null || a == null)
                {
                    return null;
                }
                s = StringHelper.replace(s, b, a);
            }
            return s;
        }
    }

    public ReplaceFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        List<String> before = buildList(getParameter(1).calc(process, matrix, filter), matrix);
        List<String> after = buildList(getParameter(2).calc(process, matrix, filter), matrix);
        // Checked before argument 1 is evaluated, so a size mismatch fails without touching the
        // text stream.
        if (before.size() != after.size())
        {
            throw new IOlapException("The parameter 2 and 3 of REPLACE must have the same size");
        }
        Iterator<?> iterator = getParameter(0).calc(process, matrix, filter);
        return new ReplaceIterator(iterator, before, after);
    }
}
