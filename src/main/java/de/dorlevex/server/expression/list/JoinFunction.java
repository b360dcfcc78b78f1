/*
 * Concatenates the values of all parameters in order, written as a | b. Evaluation is lazy:
 * JoinIterator calculates a parameter only after the previous one is exhausted, so later
 * parameters are never evaluated if the caller stops early. The return type is the super type of
 * all parameter types. The optimize method collapses a single parameter to itself and merges
 * parameters that are all constant into one constant list.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.ConstValueExpression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JoinFunction extends BasicListFunction {

    /**
     * p is the index of the next parameter to evaluate. iterator holds the current parameter's
     * values, or null once every parameter has been used up.
     */
    public static class JoinIterator<T> implements Iterator<T> {

        private IOlapProcess process;
        private Matrix matrix;
        private Filter filter;
        private List<Expression> expressions;
        private int p = 0;
        private Iterator<T> iterator;

        public JoinIterator(IOlapProcess process, Matrix matrix, Filter filter, List<Expression> expressions) {
            this.process = process;
            this.matrix = matrix;
            this.filter = filter;
            this.expressions = expressions;
        }

        public boolean hasNext() {
            // checkNext runs first, so empty parameters are skipped before the answer is given.
            checkNext();
            if (iterator != null && iterator.hasNext()) {
                return true;
            }
            return false;
        }

        public T next() {
            checkNext();
            // Past the end this returns null instead of throwing.
            if (iterator == null) {
                return null;
            }
            return iterator.next();
        }

        public void remove() {
        }

        @SuppressWarnings("unchecked")
        private void checkNext() {
            try {
                // This loops instead of evaluating a single parameter, so runs of empty parameters
                // are skipped; for [1], [], [2] the second value comes from the third parameter.
                while (iterator == null || !iterator.hasNext()) {
                    iterator = null;
                    if (p >= expressions.size()) {
                        return;
                    }
                    Expression expression = expressions.get(p++);
                    iterator = (Iterator<T>) expression.calc(process, matrix, filter);
                }
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }

    public JoinFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
        return new JoinIterator<Object>(process, matrix, filter, getParameters());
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

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (int n = 0; n < countParameters(); n++) {
            if (n > 0) {
                buffer.append(" | ");
            }
            buffer.append(getParameter(n).toString());
        }
        return buffer.toString();
    }

    @Override
    public Expression optimize(IOlapProcess process) throws IOlapException {
        // A join of one parameter is just that parameter.
        if (countParameters() == 1) {
            return getParameter(0).optimize(process);
        }
        joinEqualParameters(process);
        List<Object> values = new ArrayList<Object>();
        for (int n = 0; n < countParameters(); n++) {
            Expression p = getParameter(n).optimize(process);
            // Any parameter that is not constant stops the merge and falls back to the general
            // optimization.
            if (!(p instanceof ConstValueExpression)) {
                return super.optimize(process);
            }
            ConstValueExpression c = (ConstValueExpression) p;
            // Values are appended in parameter order, so the constants [1, 2] and [3] become the
            // single constant [1, 2, 3].
            values.addAll(c.getValues());
        }
        ConstValueExpression expression = new ConstValueExpression(getModel(), values);
        // The merged constant keeps this function's secure flag.
        expression.setSecure(isSecure());
        return expression;
    }
}
