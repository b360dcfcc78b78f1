/*
 * Finds the zero-based index of the first occurrence of each pattern in each string and collects
 * the positions eagerly into one list as Long values. For every non-null string the pattern
 * argument is evaluated afresh and adds one entry per pattern. n strings with m patterns therefore
 * give n times m entries, while a null string gives a single null.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TextPositionFunction extends BasicTextFunction
{
    public TextPositionFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        List<Long> result = new ArrayList<Long>();
        Iterator<String> iterator = (Iterator<String>) getParameter(0).calc(process, matrix, filter);
        while (iterator.hasNext())
        {
            String value = iterator.next();
            if (value == null)
            {
                result.add(null);
            }
            else
            {
                Iterator<String> patterns = (Iterator<String>) getParameter(1).calc(process, matrix, filter);
                while (patterns.hasNext())
                {
                    String pattern = patterns.next();
                    if (pattern == null)
                    {
                        // A null pattern still takes its slot so the entries per string stay
                        // aligned with the patterns.
                        result.add(null);
                    }
                    else
                    {
                        // "banana" with "an" gives 1; with "x" indexOf returns -1, which is stored
                        // as null.
                        int index = value.indexOf(pattern);
                        if (index == -1)
                        {
                            result.add(null);
                        }
                        else
                        {
                            result.add(new Long(index));
                        }
                    }
                }
            }
        }
        return result.iterator();
    }

    /**
     * Reports an integer result to match the Long positions.
     */
    @Override
    public ExpressionType calcReturnType()
    {
        return TYPE_INTEGER;
    }
}
