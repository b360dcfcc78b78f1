/*
 * Yields every stored value of one named attribute for one key. It scans the entries under
 * PREFIX_ATTRIBUTE plus the attribute ordinal plus the key index and decodes the value that
 * follows that prefix. The constructor preloads the first value, and next returns it and decodes
 * the one after.
 */
package de.dorlevex.server.model.dimension.persistent;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.util.InfinityDBHelper;

import java.io.IOException;
import java.util.Iterator;

class KeyAttributesIterator implements Iterator<Object> {

    private final PersistentDimension dimension;
    private Iterator<Cu> dbIterator;
    private int _offset;
    private Object _value;

    protected KeyAttributesIterator(PersistentDimension dimension, PersistentKey key, String name) throws IOlapException {
        try {
        	this.dimension = dimension;
            Cu i = Cu.alloc();
			i.append(PersistentDimension.PREFIX_ATTRIBUTE);
            i.append(dimension.getAttribute(name).getOrdinal());
            i.append(key.getIndex());
            // The prefix length is both the scan bound and the point where the value starts in
            // each entry.
            _offset = i.length();
            dbIterator = dimension.getDB().iterator(i, _offset);
            findNext();
        } catch (IOException e) {
            throw IOlapException.convert(e);
        }
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    @Override
	public boolean hasNext() {
        // A null value marks the end, so null values cannot be returned; findNext passes over
        // them.
        return _value != null;
    }

    /**
     * @see java.util.Iterator#next()
     */
    @Override
	public Object next() {
        Object result = _value;
        findNext();
        return result;
    }

    /**
     * @see java.util.Iterator#remove()
     */
    @Override
	public void remove() {
    }

    private void findNext() {
        try {
        	_value = null;
            // Entries that decode to null are skipped; the loop ends at the first non-null value
            // or when the entries run out.
            while (_value == null && dbIterator.hasNext()) {
                Cu i = dbIterator.next();
                _value = InfinityDBHelper.decodeValue(dimension.getModel(), i, _offset);
            }
        } catch (Throwable t) {
			throw new RuntimeException(t);
		}
    }

}
