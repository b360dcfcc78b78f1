/*
 * Key of an AdhocDimension, identified by a string id. Index 0 marks the root, and any other index
 * marks a leaf at level 1 whose parent is the root. Keys have no children and no neighbours.
 * Ordering puts the root first and then sorts by id. Equality and hashCode use the id alone, so
 * keys that share an id but differ in index are interchangeable.
 */
package de.dorlevex.server.model.dimension.adhoc;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.dimension.BasicKeyImpl;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.Iterator;

class AdhocKey extends BasicKeyImpl {

    private AdhocDimension dimension;
    private String         id;
    private long           index;

    public AdhocKey(AdhocDimension dimension, String id, long index) {
        this.dimension = dimension;
        this.id = id;
        this.index = index;
    }

    @Override
    public int countChildren() throws IOlapException {
        return 0;
    }

    public Key getChild(int index) throws IOlapException {
        return null;
    }

    @Override
    public Iterator<Key> getChildrenIterator(IOlapProcess process) throws IOlapException {
        return new EmptyIterator<>();
    }

    @Override
    public Dimension getDimension() {
        return dimension;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getIndex() throws IOlapException {
        return index;
    }

    @Override
    public int getLevel() throws IOlapException {
        // Index 0 is the root at level 0. Every other index is a leaf at level 1.
        return index == 0 ? 0 : 1;
    }

    @Override
    public Key getNext() throws IOlapException {
        return null;
    }

    @Override
    public Key getParent() throws IOlapException {
        // Leaves get their parent from the dimension's root key, and the root has none.
        return index == 0 ? null : dimension.getRootKey();
    }

    @Override
    public long getParentIndex() {
        return 0;
    }

    @Override
    public int getPosition() throws IOlapException {
        // Position is the index minus one, clamped at 0. For example, index 1 gives 0, index 3
        // gives 2, and the root gives 0.
        return Math.max((int) index - 1, 0);
    }

    @Override
    public Key getPrev() throws IOlapException {
        return null;
    }

    @Override
    public boolean isChildOf(Key key) throws IOlapException {
        // A leaf counts as a child of any key whose isRoot is true. The root is a child of
        // nothing.
        return index == 0 ? false : key.isRoot();
    }

    @Override
    public int compareTo(Key other) {
        int compare = dimension.compareTo(other.getDimension());
        if (compare == 0) {
            // Once the dimensions compare equal, the other key must be an AdhocKey, or the cast
            // throws ClassCastException.
            AdhocKey otherAdhocKey = (AdhocKey) other;
            if (index == 0 && otherAdhocKey.index != 0)
                return -1;
            if (otherAdhocKey.index == 0 && index != 0)
                return 1;
            // Example: the root against "a" gives -1, and "a" against "b" follows String.compareTo
            // and is negative.
            return id.compareTo(otherAdhocKey.id);
        }
        return compare;
    }

    @Override
    public boolean equals(Object other) {
        Key otherKey = (Key) other;
        if (!dimension.equals(otherKey.getDimension()))
            return false;
        AdhocKey otherAdhocKey = (AdhocKey) otherKey;
        // The index is ignored, so only the id decides equality.
        return id.equals(otherAdhocKey.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public String getDescription() {
        return null;
    }

}
