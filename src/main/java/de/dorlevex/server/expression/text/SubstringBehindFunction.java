/*
 * For each string, returns what follows the first occurrence of each pattern from the second
 * argument, collected eagerly into one flat list. Null strings, null patterns and patterns that
 * are not found add nothing, so the output can be shorter or longer than the input.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubstringBehindFunction extends BasicTextFunction
{
    public SubstringBehindFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        List<String> result = new ArrayList<String>();
        Iterator<String> iterator = (Iterator<String>) getParameter(0).calc(process, matrix, filter);
        while (iterator.hasNext())
        {
            String value = iterator.next();
            if (value != null)
            {
                // The pattern argument is evaluated again for each non-null value, giving a fresh
                // iterator each time.
                Iterator<String> patterns = (Iterator<String>) getParameter(1).calc(process, matrix, filter);
                while (patterns.hasNext())
                {
                    String pattern = patterns.next();
                    if (pattern != null)
                    {
                        int index = value.indexOf(pattern);
                        if (index != -1)
                        {
                            // Skips past the pattern itself: "key=value" with "=" finds index 3
                            // and gives "value"; a pattern at the very end gives the empty string.
                            String s = value.substring(index + pattern.length());
                            result.add(s);
                        }
                    }
                }
            }
        }
        return result.iterator();
    }
}
