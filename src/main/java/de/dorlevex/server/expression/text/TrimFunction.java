/*
 * Implements the TRIM text function: calc evaluates the function's only parameter and wraps its
 * result iterator in TrimIterator, so trimming happens lazily as the caller pulls values. Each
 * String value has leading and trailing whitespace removed, for example "  ab " becomes "ab".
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

public class TrimFunction extends BasicTextFunction {

    /**
     * Adapts the parameter's iterator element by element; every non-String value, including null,
     * comes out as null rather than raising an error.
     */
    private class TrimIterator extends BasicIteratorWrapper<String> {

        public TrimIterator(Iterator<?> iterator) {
            super(iterator);
        }

        @Override
        public String next() {
            Object v = getNext();
            if (v == null) {
                return null;
            } else if (v instanceof String) {
                String s = (String) v;
                return s.trim();
            } else {
                // Values of any other type, such as numbers, are not converted to text; they map
                // to null.
                return null;
            }
        }
    };

    public TrimFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess variableContext, Matrix context, Filter filter) throws IOlapException {
        Iterator<?> iterator = getParameter(0).calc(variableContext, context, filter);
        return new TrimIterator(iterator);
    }

}
