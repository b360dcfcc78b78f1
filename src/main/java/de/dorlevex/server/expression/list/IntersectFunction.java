/*
 * Intersects lists lazily. With parameters A, B and C the result is Intersect(Intersect(A, B), C),
 * and each step holds its left side in a set while streaming its right side through it. The output
 * follows the order of the last parameter and keeps that parameter's duplicates, so A = [1, 2, 3]
 * and B = [3, 2, 5, 2] yield 3, 2, 2. The return type is the common super type of all parameters.
 * The optimize method folds the function away when every parameter optimizes to the same
 * expression.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.AutoPersisitentSet;

import java.util.Iterator;
import java.util.Set;

public class IntersectFunction extends BasicListFunction {

    /**
     * Holds the left side in a set and yields each element of the right side that the set
     * contains. The next match is always found ahead of time, so hasNext only reports the stored
     * flag.
     */
    private class IntersectIterator implements Iterator<Object> {

        private Set<Object> _set = null;
        private Iterator<?> _iterator = null;
        private Object _next = null;
        private boolean _hasNext = false;
        private int size = 0;

        public IntersectIterator(Matrix matrix, Iterator<?> a, Iterator<?> b) {
            try {
                _set = new AutoPersisitentSet<Object>(matrix);
                _iterator = b;
                // When the right side is empty, the left side is never read and size stays at
                // zero.
                if (b.hasNext()) {
                    while (a.hasNext()) {
                        _set.add(a.next());
                        // Duplicates are counted as well, so size only tells whether anything was
                        // added.
                        size++;
                    }
                }
                findNext();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public boolean hasNext() {
            return _hasNext;
        }

        public Object next() {
            Object next = _next;
            findNext();
            return next;
        }

        /**
         * Advances the right-side iterator until it meets an element held in the set and stores
         * that element as the pending value. When the right side runs out, the iterator is marked
         * finished.
         */
        private void findNext() {
            try {
                if (size == 0) {
                    _hasNext = false;
                    _next = null;
                }
                Object b = null;
                while (_iterator.hasNext()) {
                    b = _iterator.next();
                    if (_set.contains(b)){
                        _next = b;
                        _hasNext =  true;
                        return;
                    }
                }
                _hasNext = false;
                _next = null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }   
        }

        public void remove() {
        }

    }

    public IntersectFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
        Iterator<?> result = null;
        result = getParameter(0).calc(process, matrix, filter);
        // Each further parameter wraps the result so far, and that result is read fully into a set
        // as soon as the wrapper is built.
        for (int n = 1; n < countParameters(); n++) {
            result = new IntersectIterator(matrix, result, getParameter(n).calc(process, matrix, filter));
        }
        return result;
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

    public Expression optimize(IOlapProcess process) throws IOlapException {
        Expression e = getParameter(0).optimize(process);
        for (int n = 1; n < countParameters(); n++) {
            // Parameters are compared after optimization, so INTERSECT(x, x) reduces to the
            // optimized x.
            if (!e.equals(getParameter(n).optimize(process))) {
                return super.optimize(process);
            }
        }
        return e;
    }

}
