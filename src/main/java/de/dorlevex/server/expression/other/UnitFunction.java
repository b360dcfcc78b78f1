/*
 * Returns, for each key yielded by its single parameter, the string stored under the key attribute
 * "__unit", read lazily through a wrapping iterator that needs the model to recognise the fact
 * dimension.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;

public class UnitFunction extends FunctionImpl {

    public static class UnitIterator extends BasicIteratorWrapper<String> {

        /**
         * Model whose fact dimension a key must belong to for its attribute to be read.
         */
        private Model _model;

        public UnitIterator(Model model, Iterator<?> iterator) {
            super(iterator);
            _model = model;
        }

        /**
         * Null input and keys of any dimension other than the fact dimension give null. A non-key
         * value or a non-string attribute fails on the cast; every throwable is wrapped in a
         * RuntimeException because next cannot throw checked exceptions.
         */
        public String next() {
            try {
                Object o = getNext();
                if (o == null) {
                    return null;
                }
                Key key = (Key) o;
                if (!key.getDimension().equals(_model.getFactDimension())) {
                    return null;
                }
                return (String) key.getAttribute("__unit");
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }

    public UnitFunction(Model model, Signature signature) {
        super(model, signature);
    }

    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
        return new UnitIterator(getModel(), getParameter(0).calc(process, matrix, filter));
    }

    public ExpressionType calcReturnType() {
        return TYPE_STRING;
    }

    /**
     * Constant exactly when its parameter is, as each output is derived only from the parameter's
     * keys.
     */
    public boolean isConstant() {
        return allParametersAreConstant();
    }
}
