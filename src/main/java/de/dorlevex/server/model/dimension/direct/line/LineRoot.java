/*
 * The single root key of LineDimension, with id "*", index 0 and level 0, and no parent or
 * siblings. It reports Integer.MAX_VALUE children and yields them lazily as LineKeys 0 through
 * Integer.MAX_VALUE. Equality is by object identity, which works because the dimension creates one
 * instance and returns it for every root lookup.
 */
package de.dorlevex.server.model.dimension.direct.line;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.dimension.BasicKeyImpl;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

class LineRoot extends BasicKeyImpl {

    private LineDimension _dimension;

    LineRoot(LineDimension dimension) {
        super();
        this._dimension = dimension;
    }

    @Override
    public int compareTo(Key other) {
        try {
            int compare = _dimension.compareTo(other.getDimension());

            if (compare != 0)
                return compare;

            // Within the same dimension, the root equals any key reporting isRoot and sorts before
            // every line.
            if (other.isRoot()) {
                return 0;
            } else {
                return -1;
            }
        } catch (IOlapException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Identity equality, which LineKey.isChildOf relies on when it compares against the
        // dimension's root.
        if (other == this) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A constant hash, consistent with identity equality for a single root instance.
        return -1;
    }

    public Dimension getDimension() {
        return _dimension;
    }

    public Key getParent() {
        return null;
    }

    public int countChildren() {
        return Integer.MAX_VALUE;
    }

    public int getLevel() {
        return 0;
    }

    public String getId() {
        return "*";
    }

    public int getPosition() {
        return 0;
    }

    public Iterator<Key> getChildrenIterator(IOlapProcess process) {
        // Children are generated one by one over the whole int range, never built as a list.
        return new LineIterator(_dimension, 0, Integer.MAX_VALUE);
    }

    public Key getNext() {
        return null;
    }

    public Key getPrev() {
        return null;
    }

    public boolean isChildOf(Key key) {
        return false;
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    @Override
    public String toString() {
        return _dimension.toString() + ":'*'";
    }

    public long getIndex() {
        return 0;
    }

    @Override
    public long getParentIndex() {
        // -1 stands for having no parent, whereas line keys report 0, the root's index.
        return -1;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public String getDescription() {
        return null;
    }

}
