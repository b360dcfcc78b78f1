/*
 * Implements the NEIGHBOURS key function: for each key from parameter 0, it yields that key's
 * siblings by walking the children of its parent and skipping the key itself. NeigboursIterator
 * pulls input keys lazily and keeps the current sibling iterator plus one key of lookahead in
 * next, where null marks the end. Root input keys yield nothing. Each input that shares a parent
 * with another reopens that parent's children and yields its other children again.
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

public class NeighboursFunction
    extends BasicKeyFunction
{

    private static class NeigboursIterator
        implements
        Iterator<Key>
    {
        private Iterator<Key> iterator;

        private Iterator<Key> children;
        private Key key;
        private Key next;
        private IOlapProcess process;

        public NeigboursIterator(IOlapProcess process, Iterator<Key> iterator) {
            this.process = process;
            this.iterator = iterator;
            // Computes the first key eagerly, so model lookups for it run at construction and
            // hasNext only has to test next.
            moveToNext();
        }

        @Override
        public boolean hasNext() {
            if (next != null) {
                return true;
            }
            return false;
        }

        @Override
        public Key next() {
            Key result = next;
            // Advances before returning, so once the keys run out next returns null rather than
            // throwing.
            moveToNext();
            return result;
        }

        @Override
        public void remove() {
            // not implemented
        }

        private void moveToNext() {
            try {
                next = null;
                while (next == null) {

                    // Loops until an input key with siblings left is found; for a root key
                    // children is not replaced, whether null or already drained, so the loop moves
                    // straight on to the next input key.
                    while (children == null || !children.hasNext()) {
                        if (!iterator.hasNext()) {
                            return; // end reached
                        }
                        key = iterator.next();
                        if (!key.isRoot()) {
                            children = key.getParent().getChildrenIterator(process);
                        }
                    }

                    // skip the key itself among its siblings
                    while (children.hasNext()) {
                        Key candidate = children.next();
                        // Relies on Key.equals. If the key is its parent's only child, the
                        // siblings drain with next still null, and the outer loop fetches another
                        // input key.
                        if (!candidate.equals(key)) {
                            next = candidate;
                            break;
                        }
                    }

                }
            } catch (IOlapException ioe) {
                // Iterator methods cannot declare IOlapException, so it is rethrown unchecked.
                throw new RuntimeException(ioe);
            }
        }

    }

    public NeighboursFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public ExpressionType calcReturnType() {
        return getParameter(0).getReturnType();
    }

    @Override
    public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter)
            throws IOlapException {
        // The sub-result is handed over unread; the iterator's constructor then reads the first
        // input key.
        Iterator<?> subResult = getParameter(0).calc(process, matrix, filter);

        return new NeigboursIterator(process, (Iterator<Key>)subResult);
    }

}
