/*
 * Returns, for each value of its single parameter, the fully qualified class name of that value,
 * mapping lazily through a wrapping iterator.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;

public class TypeFunction extends FunctionImpl {

    /**
     * Wraps the parameter's iterator, so values are converted only as they are consumed.
     */
    private static class TypeIterator extends BasicIteratorWrapper<String> {
        public TypeIterator(Iterator<?> iterator) {
            super(iterator);
        }

        /**
         * Null stays null, since a null value has no class; otherwise the runtime class name, such
         * as java.lang.String for a string.
         */
        public String next() {
            Object v = getNext();
            if (v == null) {
                return null;
            }
            return v.getClass().getName();
        }
    }

    public TypeFunction(Model model, Signature signature) {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
        return new TypeIterator(getParameter(0).calc(process, matrix, filter));
    }

    public ExpressionType calcReturnType() {
        return TYPE_STRING;
    }

    /**
     * Constant exactly when its parameter is, since names come straight from the parameter's
     * values.
     */
    public boolean isConstant() {
        return allParametersAreConstant();
    }

    }
