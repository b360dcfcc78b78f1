/*
 * Maps each key produced by the single parameter to its position as a Long. The parameter is read
 * lazily through a wrapping iterator. Null keys pass through as null. The function counts as
 * constant only when all of its parameters are constant.
 */
package de.dorlevex.server.expression.list;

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

public class PositionOfFunction extends FunctionImpl {

    private static class PositionOfIterator extends BasicIteratorWrapper<Long> {

        public PositionOfIterator(Iterator<?> iterator) {
            super(iterator);
        }

        @Override
        public Long next() {
            try {
                // Every non-null value must be a Key; any other value makes the cast throw a
                // ClassCastException.
                Key key = (Key) getNext();
                if (key == null) {
                    return null;
                }
                return new Long(key.getPosition());
            } catch (IOlapException e) {
                throw new RuntimeException(e);
            }
        }

    }

    public PositionOfFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
        return new PositionOfIterator(getParameter(0).calc(process, matrix, filter));
    }

    @Override
    public ExpressionType calcReturnType() {
        return TYPE_INTEGER;
    }
    
    @Override
    public boolean isConstant() {
        return allParametersAreConstant();
    }

}
