/*
 * Cuts every string of the first argument at a delimiter and eagerly collects all pieces into one
 * flat list in input order. The result therefore no longer lines up one-to-one with the input
 * elements. The delimiter is the first value of the second argument; any further values are
 * ignored.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SplitFunction extends BasicTextFunction
{
    public SplitFunction(Model model, Signature signature)
    {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException
    {
        Iterator<String> iterator = (Iterator<String>) getParameter(1).calc(process, matrix, filter);
        if (!iterator.hasNext())
        {
            // An empty delimiter argument is an error rather than an empty result.
            throw new IOlapException("No delimiter specified");
        }
        String delimiter = iterator.next();
        List<String> result = new ArrayList<String>();
        iterator = (Iterator<String>) getParameter(0).calc(process, matrix, filter);
        while (iterator.hasNext())
        {
            String value = iterator.next();
            String[] splitted = StringHelper.splitString(value, delimiter);
            // A null from splitString keeps exactly one null slot for that input element.
            if (splitted == null)
            {
                result.add(null);
            }
            else
            {
                for (int n = 0; n < splitted.length; n++)
                {
                    result.add(splitted[n]);
                }
            }
        }
        return result.iterator();
    }
}
