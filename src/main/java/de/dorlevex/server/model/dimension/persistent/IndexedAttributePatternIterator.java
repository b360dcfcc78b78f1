/*
 * Yields the keys whose indexed attribute value matches the wildcard patterns, ignoring case. The
 * scan runs over the entries under PREFIX_INDEX plus the attribute ordinal, where the encoded
 * value comes first and the key index follows it. Because values lead the entry, the shared
 * literal prefix of the patterns can narrow the scan range. matches still checks each value
 * against the full patterns.
 */
package de.dorlevex.server.model.dimension.persistent;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.util.InfinityDBHelper;

import java.io.IOException;
import java.util.Iterator;

/**
 * IndexedAttributePatternIterator iterates over all keys whose indexed attribute value matches the pattern.
 * Patterns may contain the wildcards * and ?.
 */
class IndexedAttributePatternIterator extends BasicPatternIterator {

	private Iterator<Cu> dbIterator;
	private Key _key;
	private int _offset;

	public IndexedAttributePatternIterator(PersistentDimension dimension,
			String pattern, String attributeName) throws IOlapException {
        super(dimension, pattern);
		try {
			int attributeNumber = dimension.getAttribute(attributeName).getOrdinal();
			Cu i = Cu.alloc().append(PersistentDimension.PREFIX_INDEX).append(attributeNumber);
			_offset = i.length();

			String prefix = getPrefix();
			// getPrefix returns null only when there are no patterns, and then the whole attribute
			// range is scanned.
			if (prefix != null) {
				i.appendStringPrefix(prefix);
			}
			// Passing i.len, which includes any appended prefix, limits the scan to entries that
			// start with that prefix.
			this.dbIterator = dimension.getDB().iterator(i, i.len);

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
		return _key != null;
	}

	/**
	 * @see java.util.Iterator#next()
	 */
	@Override
	public Key next() {
		Key result = _key;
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
			_key = null;
			while (dbIterator.hasNext()) {
				Cu i = dbIterator.next();
				Object attributeValue = InfinityDBHelper.decodeValue(dimension.getModel(), i, _offset);
				if (attributeValue instanceof String) {
					String stringValue = (String) attributeValue;
					if (matches(stringValue)) {
						// The key index is stored right after the encoded value, so the value is
						// skipped to find it.
						int voffset = InfinityDBHelper.skipValue(i, _offset);
						long index = i.longAt(voffset);
						_key = dimension.findKey(index);
						// A key that findKey cannot resolve is skipped and the scan goes on.
						if (_key != null) {
							return;
						}
					}
				}
			}
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

}
