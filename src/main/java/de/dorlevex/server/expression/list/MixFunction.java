/*
 * Interleaves the values of all parameters round robin. calc evaluates every parameter up front,
 * and MixIterator then takes one value from each parameter in turn. The return type is the common
 * super type of all parameter types, or TYPE_ANY when there are no parameters.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MixFunction extends BasicListFunction {

    /**
     * pos is the index of the parameter to read next, and it is zero at the start of each round.
     */
    public static class MixIterator<T> implements Iterator<T> {
        
        List<Iterator<T>> iterators;
        int pos = 0;
        
        public MixIterator(List<Iterator<T>> iterators) {
            this.iterators = iterators;
        }

        public boolean hasNext() {
            // Once a round has begun it is always finished, so each round yields exactly one value
            // per parameter, with null for a parameter that is exhausted. For example, [a, b]
            // mixed with [1, 2, 3] yields a, 1, b, 2, null, 3.
            if (pos > 0) {
                return true;
            }
            for (Iterator<T> i : iterators) {
                if (i.hasNext()) {
                    return true;
                }
            }
            return false;
        }

        public T next() {
            Iterator<T> i = iterators.get(pos++);
            T value = null;
            if (i.hasNext()) {
                value = i.next();
            }
            // After the last parameter, reading wraps back to the first.
            if (pos >= iterators.size()) {
                pos = 0;
            } 
            return value;
        }

        public void remove() {
        }
        
    }

    public MixFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
        List<Iterator<Object>> iterators = new ArrayList<Iterator<Object>>();
        for (int n = 0; n < countParameters(); n++) {
            // Parameter results are cast without a check so they can share one element type.
            Iterator<Object> i = (Iterator<Object>) getParameter(n).calc(process, matrix, filter);
            iterators.add(i);
        }
        return new MixIterator<Object>(iterators);
    }

    @Override
    public ExpressionType calcReturnType() {
        if (countParameters() > 0) {
            ExpressionType returnType = getParameter(0).getReturnType();
            for (int n = 1; n < countParameters(); n++) {
                returnType = ExpressionHelper.getSuperType(returnType, getParameter(n).getReturnType());
            }
            return returnType;
        }
        return TYPE_ANY;
    }

    
 
}
