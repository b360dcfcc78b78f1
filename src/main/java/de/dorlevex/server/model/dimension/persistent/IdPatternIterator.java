package de.dorlevex.server.model.dimension.persistent;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Key;

import java.io.IOException;
import java.util.Iterator;

/**
 * IdPatternIterator iterates over all keys whose id matches the pattern.
 * Patterns may contain the wildcards * and ?.
 */
class IdPatternIterator extends BasicPatternIterator {

	private Iterator<Cu> dbIterator;
	private Key _key;
	private int _offset;

    protected IdPatternIterator(PersistentDimension dimension, String pattern) throws IOlapException {
        super(dimension, pattern);
        try {

			Cu i = Cu.alloc().append(PersistentDimension.PREFIX_ID);
			// _offset is taken before the prefix is added, so stringAt(_offset) later reads the
			// full id.
			_offset = i.length();

			String prefix = getPrefix();
			// Narrows the scan to ids starting with the shared literal prefix. matches() still
			// checks every id against the full patterns. Ids are stored as given, so only a prefix
			// without letters of another case narrows it.
			if (prefix != null && prefix.equals(prefix.toLowerCase())) {
				i.appendStringPrefix(prefix);
			}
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
				Cu v = dbIterator.next();
				String id = v.stringAt(_offset);
				if (matches(id)) {
					// Ids whose key is not found are skipped, and the scan goes on.
					_key = dimension.findKey(null, id);
					if (_key != null) {
						return;
					}
				}
			}
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

}
