/*
 * Implements PRED: for each input key it steps back distance keys at a chosen hierarchy level,
 * then emits count keys walking further backwards. calcKeys reads the first value of the level,
 * distance and count parameters and builds one PredecessorIterator over the keys of parameter 0.
 * For a key below the level, prev moves the ancestor at that level back one, then takes the child
 * at the same position under the new ancestor, repeating this down to the key.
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
import de.dorlevex.util.collection.NullIterator;

import java.util.Iterator;

/**
 * PRED( <Coordinate>, <Level>, <Pos>, <Anzahl> ) Level: Welches Level untersucht wird. Pos: Abstand
 * ab current. Anzahl: Anzahl der Ergebnisse.
 */
public class PredFunction
        extends BasicKeyFunction
{

    /**
     * Emits exactly count keys per input key, nulls included. For distance 2 and count 2 over a
     * level sequence A, B, C, D, E, input E yields C then B; once prev runs out, the rest of the
     * run is null.
     */
    private class PredecessorIterator
            implements
                Iterator<Key>
    {

        private Iterator<Key> _iterator;
        private int _level;
        private int _distance;
        private int _count;
        private Key _key;
        private int _keyCount;
        private IOlapProcess process;

        public PredecessorIterator(IOlapProcess process,
                                   Iterator<Key> iterator,
                                   int level,
                                   int distance,
                                   int count) {
            this.process = process;
            _iterator = iterator;
            _level = level;
            _distance = distance;
            _count = count;
        }

        @Override
        public boolean hasNext() {
            // A count of zero or less makes this false from the start, so no input key is read.
            if ((_count > 0 && _iterator.hasNext()) || _keyCount > 0) {
                return true;
            }
            return false;
        }

        @Override
        public Key next() {
            try {
                if (_keyCount == 0) {

                    _key = _iterator.next();

                    // Takes distance - 1 steps here; the step below supplies the last one.
                    for (int n = 1; n < _distance && _key != null; n++) {
                        _key = prev(_key);
                    }

                    _keyCount = _count;

                }

                // With a distance of zero or less, the first key of a run is the input key itself.
                // Each later key in the run is one prev further back, and a null key stays null
                // without calling prev.
                if (_key != null && (_distance > 0 || _keyCount < _count)) {
                    _key = prev(_key);
                }

                _keyCount--;

                return _key;
            } catch (IOlapException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        private Key prev(Key key)
            throws IOlapException {
            // At the target level the key's plain predecessor is used.
            if (key.getLevel() == _level) {
                return key.getPrev();
            }
            Key parent = key.getParent();
            // Reaching a root without meeting the level gives null.
            if (parent == null) {
                return null;
            }
            parent = prev(parent);
            if (parent == null) {
                return null;
            }
            // Skips position children and returns the next one, so position 0 picks the first
            // child; a null child met before that gives null.
            Iterator<Key> i = parent.getChildrenIterator(process);
            int position = key.getPosition();
            for (int n = 0; n < position; n++) {
                if (i.next() == null) {
                    return null;
                }
            }
            return i.next();
        }

        @Override
        public void remove() {}

    }

    public PredFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public ExpressionType calcReturnType() {
        return getParameter(0).getReturnType();
    }

    @Override
    public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter)
            throws IOlapException {

        // Parameter 0 is evaluated first, even when a later parameter ends the call early.
        Iterator<Key> subResult = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);

        // Level, distance and count each use only their first value, checked in that order. An
        // empty result gives an EmptyIterator and a null value a NullIterator, and the remaining
        // parameters are then not evaluated.
        Iterator<?> levelResult = getParameter(1).calc(process, matrix, filter);
        if (!levelResult.hasNext()) {
            return new EmptyIterator<Key>();
        }

        Number level = (Number) levelResult.next();
        if (level == null) {
            return new NullIterator<Key>();
        }

        Iterator<?> distanceResult = getParameter(2).calc(process, matrix, filter);
        if (!distanceResult.hasNext()) {
            return new EmptyIterator<Key>();
        }

        Number distance = (Number) distanceResult.next();
        if (distance == null) {
            return new NullIterator<Key>();
        }

        Iterator<?> countResult = getParameter(3).calc(process, matrix, filter);
        if (!countResult.hasNext()) {
            return new EmptyIterator<Key>();
        }

        Number count = (Number) countResult.next();
        if (count == null) {
            return new NullIterator<Key>();
        }

        return new PredecessorIterator(process,
                                       subResult,
                                       level.intValue(),
                                       distance.intValue(),
                                       count.intValue());
    }

}
