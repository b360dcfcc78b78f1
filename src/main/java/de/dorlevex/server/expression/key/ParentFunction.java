package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

/**
 * PARENT( COORDINATE, [n] )
 */
public class ParentFunction
    extends BasicKeyFunction
{

    /**
     * Maps each input key to its ancestor count levels up, one output per input, so the count and
     * order match the input. Siblings in the input give the same parent repeatedly.
     */
    public static class ParentIterator
        implements
            Iterator<Key>
    {
        private Iterator<Key> _iterator;
        private int _count;

        public ParentIterator(Iterator<Key> iterator, int count) {
            _iterator = iterator;
            _count = count;
        }

        @Override
        public boolean hasNext() {
            return _iterator.hasNext();
        }

        @Override
        public Key next() {
            try {
                Key key = _iterator.next();
                // A null input key passes through as null, as does a key without such an ancestor.
                for (int n = 0; n < _count && key != null; n++) {
                    key = key.getParent();
                }
                return key;
            } catch (IOlapException ioe) {
                // Wrapped because Iterator.next cannot throw checked exceptions.
                throw new RuntimeException(ioe);
            }
        }

        @Override
        public void remove() {
            // not implemented
        }

    }

    public ParentFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public ExpressionType calcReturnType() {
        return getParameter(0).getReturnType();
    }

    @Override
    public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter)
            throws IOlapException {
        Iterator<Key> subResult = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);
        // A NULL count goes up one level, like the default count.
        Long count = ExpressionHelper.evalInt(process, getParameter(1), matrix, filter);
        return new ParentIterator(subResult, count == null ? 1 : count.intValue());
    }

}
