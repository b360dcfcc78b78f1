/*
 * A line at level 1 of LineDimension, identified by an int id that also serves as its position.
 * Its index is id plus one, and its parent is always the dimension's root. Keys are created fresh
 * each time, so identity rests on the id: equals, hashCode and compareTo all use it. Neighbours
 * are computed by adding or subtracting one.
 */
package de.dorlevex.server.model.dimension.direct.line;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.dimension.BasicKeyImpl;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

import org.apache.commons.collections.iterators.EmptyIterator;

class LineKey extends BasicKeyImpl {

    private LineDimension _dimension;
    private int _id;

    protected LineKey(LineDimension dimension, int id) {
        super();
        this._dimension = dimension;
        this._id = id;
    }

    @Override
    public int compareTo(Key other) {
        try {
            int compare = _dimension.compareTo(other.getDimension());

            if (compare != 0)
                return compare;

            if (other.getLevel() == 0) {
                return -1;
            } else if (other.getLevel() > 1) {
                return 1;
            } else {
                LineKey otherKey = (LineKey) other;
                return _id - otherKey._id;
            }
        } catch (IOlapException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        try {
            Key otherKey = (Key) other;

            if (!_dimension.equals(otherKey.getDimension()))
                return false;

            // The root, at level 0, never equals a line. The level check comes before the cast to
            // LineKey.
            if (otherKey.getLevel() != 1)
                return false;

            LineKey otherLineKey = (LineKey) otherKey;
            if (_id == otherLineKey._id)
                return true;
            else
                return false;
        } catch (IOlapException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int hashCode() {
        return _id;
    }

    public Dimension getDimension() {
        return _dimension;
    }

    public boolean isChildOf(Key key) {
        // LineRoot.equals compares identity, so only the dimension's own root instance counts as a
        // parent.
        return _dimension.getRootKey().equals(key);
    }

    public Key getNext() {
        if (_id == Integer.MAX_VALUE)
            return null;
        else
            return new LineKey(_dimension, _id + 1);
    }

    public Key getPrev() {
        if (_id == 0)
            return null;
        else
            return new LineKey(_dimension, _id - 1);
    }

    public int getLevel() {
        return 1;
    }

    public int getPosition() {
        return _id;
    }

    public int countChildren() {
        return 0;
    }

    public Iterator<Key> getChildrenIterator(IOlapProcess process) {
        return EmptyIterator.INSTANCE;
    }

    public Key getParent() {
        return _dimension.getRootKey();
    }

    public String getId() {
        return Integer.toString(_id);
    }

    public long getIndex() {
        return _id + 1;
    }

    public long getParentIndex() {
        return 0;
    }

    public boolean isVisible() {
        return false;
    }

    public String getDescription() {
        return null;
    }

}
