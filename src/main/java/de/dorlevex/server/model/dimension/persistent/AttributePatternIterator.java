/*
 * Yields the keys whose value for one attribute matches the wildcard patterns, ignoring case. The
 * constructor opens a scan over the entries under PREFIX_ATTRIBUTE plus the attribute ordinal and
 * preloads the first match with findNext; next hands it out and looks ahead again. For the
 * dimension's default text attribute, keys that have no entry are tested by their id instead. This
 * covers index gaps between entries and the indexes after the last entry up to the registered key
 * count.
 */
package de.dorlevex.server.model.dimension.persistent;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.util.InfinityDBHelper;
import de.dorlevex.util.StringHelper;

import java.io.IOException;
import java.util.Iterator;

/**
 * AttributePatternIterator iterates over all keys whose attribute value matches the pattern.
 * Patterns may contain the wildcards * and ?.
 */
class AttributePatternIterator implements Iterator<Key> {

	private Iterator<Cu> dbIterator;
	private final PersistentDimension dimension;
	private Key _key;
	private int _offset;
	private int _attributeNumber;
	private String[] patterns;
	private boolean isDefaultAttribute;
	/**
	 * Index of the last key handled, or -1 before the first entry; the gap filling in findNext
	 * starts only once it is set.
	 */
	private long lastIndex = -1;

	public AttributePatternIterator(PersistentDimension dimension,
			String pattern, String attributeName) throws IOlapException {
		try {
			this.dimension = dimension;

			// Patterns are uppercased here and each value is uppercased before comparing, which
			// makes matching case-insensitive.
			patterns = StringHelper.splitString(pattern.toUpperCase());
			String defaultAttribute = dimension.getDefaultTextAttribute();
			if (defaultAttribute != null) {
				this.isDefaultAttribute = attributeName.equals(defaultAttribute);
			}

			_attributeNumber = dimension.getAttribute(attributeName).getOrdinal();

			Cu i = Cu.alloc();
			i.append(PersistentDimension.PREFIX_ATTRIBUTE);
			i.append(_attributeNumber);
			// Each entry holds the key index as a long at this offset, followed by the encoded
			// attribute value.
			_offset = i.length();
			dbIterator = dimension.getDB().iterator(i, _offset);

			// Preloading the first result lets hasNext be a plain null check.
			findNext();
		}
		catch (IOException e) {
			throw IOlapException.convert(e);
		}
	}

	@Override
	public boolean hasNext() {
		return _key != null;
	}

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
				Cu v = dbIterator.next();
				long index = v.longAt(_offset);

				if (isDefaultAttribute && lastIndex != -1) {
					// handle normally missing values since they are not entries
					while (index > lastIndex+1) {
						lastIndex++;

						Key nextKey = dimension.findKey(lastIndex);
						if (StringHelper.compareWithWildcards(patterns, nextKey.getId().toUpperCase())) {
							_key = nextKey;
							dimension.getDB().prev(v, _offset); // the current entry has not been used yet
							return;
						}
					}
				}
				// Recording the index here lets the next entry detect a gap after it.
				lastIndex = index;

				int voffset = v.skipLong(_offset);
				Object attributeValue = InfinityDBHelper.decodeValue(dimension.getModel(), v, voffset);
				// Non-string values never match.
				if (attributeValue instanceof String) {
					String stringValue = (String) attributeValue;
					if (StringHelper.compareWithWildcards(patterns, stringValue.toUpperCase())) {
						_key = dimension.findKey(index);
						// A null key does not end the scan; it moves on to the next entry.
						if (_key != null) {
							return;
						}
					}
				}
			}

			if (isDefaultAttribute && lastIndex != -1) {
				// handle normally missing values since they are not entries
				final int count = dimension.countRegisterdKeys();
				// Example: if lastIndex is 9 and count is 12, keys 10 and 11 are tested after the
				// scan runs out.
				while (lastIndex+1 < count) {
					lastIndex++;

					Key nextKey = dimension.findKey(lastIndex);
					if (StringHelper.compareWithWildcards(patterns, nextKey.getId().toUpperCase())) {
						_key = nextKey;
						return;
					}
				}
			}
		} catch (Throwable t) {
			// Iterator methods cannot throw checked exceptions, so failures are rethrown
			// unchecked.
			throw new RuntimeException(t);
		}
	}

}
