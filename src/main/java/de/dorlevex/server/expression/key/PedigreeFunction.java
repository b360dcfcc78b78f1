/*
 * Implements PEDIGREE: for each input key it yields the chain from the highest ancestor not yet
 * emitted down to the key itself, so each new ancestor comes before its descendants.
 * PedigreeIterator collects the missing ancestors on a Stack, and a StackPopper pops them
 * top-down. _parents remembers what was emitted across all inputs.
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
import de.dorlevex.util.collection.EmptyIterator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

/**
 * PEDIGREE( <coordinate> )
 */
public class PedigreeFunction
        extends BasicKeyFunction
{
    /**
     * With root A, child B and grandchild C, inputs C then D (another child of B) yield A, B, C,
     * D. C's stack holds C, B, A and pops in reverse, while D's parent is already known, so D is
     * returned alone.
     */
    public class PedigreeIterator
            implements
                Iterator<Key>
    {
        private Iterator<Key> _iterator;
        private Iterator<Key> _subIterator;
        /**
         * Holds every key emitted during the whole iteration, so shared ancestors appear only
         * once.
         */
        private Set<Key> _parents = new HashSet<Key>();

        public PedigreeIterator(Iterator<Key> iterator) {
            _iterator = iterator;
            _subIterator = new EmptyIterator<Key>();
        }

        @Override
        public boolean hasNext() {
            if (!_subIterator.hasNext() && !_iterator.hasNext()) {
                return false;
            }
            return true;
        }

        @Override
        public Key next() {
            try {
                if (_subIterator.hasNext()) {
                    return _subIterator.next();
                }
                if (!_iterator.hasNext()) {
                    return null;
                }
                Key key = _iterator.next();
                if (key == null) {
                    return key;
                }
                Key parent = key.getParent();
                // The key is marked before the check, and only ancestors are tested against the
                // set. So an input key that repeats, or was already emitted as an ancestor, is
                // emitted again.
                _parents.add(key);
                if (key.isRoot() || _parents.contains(parent)) {
                    return key;
                }
                Stack<Key> parents = new Stack<Key>();
                parents.add(key);
                // Climbs until the root's null parent or an ancestor already emitted, marking each
                // one so that later inputs stop there.
                while (parent != null && !_parents.contains(parent)) {
                    parents.add(parent);
                    _parents.add(parent);
                    parent = parent.getParent();
                }
                _subIterator = new StackPopper(parents);
                // The stack holds at least the key, so this recursive call pops from the new
                // StackPopper without reading another input key.
                return this.next();
            } catch (IOlapException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        @Override
        public void remove() {}

    }

    /**
     * Empties the Stack it is given; calling next on an empty stack throws EmptyStackException
     * from Stack.pop.
     */
    public static class StackPopper
            implements
                Iterator<Key>
    {
        private Stack<Key> _stack;

        public StackPopper(Stack<Key> stack) {
            _stack = stack;
        }

        @Override
        public boolean hasNext() {
            return !_stack.empty();
        }

        @Override
        public Key next() {
            return _stack.pop();
        }

        @Override
        public void remove() {}

    }

    public PedigreeFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter)
            throws IOlapException {
        Iterator<Key> subResult = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);
        return new PedigreeIterator(subResult);
    }

    @Override
    public ExpressionType calcReturnType() {
        return getParameter(0).getReturnType();
    }

}
