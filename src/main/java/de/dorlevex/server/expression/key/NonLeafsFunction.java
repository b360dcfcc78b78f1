/*
 * Implements NONLEAFS: starting from the keys of parameter 0, it walks depth-first into children
 * and emits only keys that have children. NonLeafsIterator keeps a stack of iterators, always
 * reads from the top one and pops it once drained. hasNext works by calling next early and caching
 * the key.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

import org.apache.commons.collections.ArrayStack;

/**
 * Rekursiv <code>children</code> auf NonLeafs einfiltern.
 */
public class NonLeafsFunction
    extends BasicKeyFunction
{

    public static class NonLeafsIterator
        implements
            Iterator<Key>
    {

        /**
         * The bottom entry is the input iterator; each entry above it is the children iterator of
         * a key just emitted, so a key comes out before its descendants.
         */
        private ArrayStack _iterators;
        private IOlapProcess process;
        private Key _peekedKey;
        private boolean _peeked;

        public NonLeafsIterator(IOlapProcess process, Iterator<Key> iterator) {
            this.process = process;
            _iterators = new ArrayStack();
            _iterators.add(iterator);
        }

        @Override
        public boolean hasNext() {
            if (!_peeked) {
                _peekedKey = next();
                // Stack emptiness decides here, not a null key. A null input key still counts as
                // an element while iterators remain, and a null after the stack drains marks the
                // end.
                _peeked = _iterators.size() > 0;
            }
            return _peeked;
        }

        @Override
        public Key next() {
            if (_peeked) {
                _peeked = false;
                return _peekedKey;
            }
            try {
                while (_iterators.size() > 0) {
                    Iterator<?> iterator = (Iterator<?>) _iterators.peek();
                    if (iterator.hasNext()) {
                        Key key = (Key) iterator.next();
                        if (key == null) {
                            return null;
                        }
                        // Keys without children are skipped, and the loop reads the next key.
                        if (key.countChildren() > 0) {
                            // Descends only when the dimension depth exceeds the key's level plus
                            // two. With depth 4, a key at level 1 has its children walked but one
                            // at level 2 does not, though both are emitted.
                            if (key.getDimension().getDepth() > (key.getLevel() + 2)) {
                                _iterators.add(key.getChildrenIterator(process));
                            }
                            return key;
                        }
                    } else {
                        _iterators.pop();
                    }

                }

                return null;
            } catch (IOlapException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        @Override
        public void remove() {
            // not implemented
        }

    }

    public NonLeafsFunction(Model model, Signature signature) {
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
        return new NonLeafsIterator(process, subResult);
    }

}
