package de.dorlevex.server.model.dimension.persistent;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.btree.cursor.CuAppendable;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.dimension.BasicKeyImpl;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Key of a persistent dimension. Index 0 is the root. equals() goes by dimension and index, while
 * hashCode() is the id's hash.
 */
public class PersistentKey extends BasicKeyImpl implements CuAppendable {

	public static final long serialVersionUID = 1L;

	/** The dimension. */
	protected PersistentDimension _dimension;

	/** The id. */
	protected String id = null; // is immutable
	/**
	 * Cached from the id in the constructor.
	 */
	private int hashcode = 0; // is immutable
	private long index;
	private long parentIndex;
	private int childrenCount = 0;
	private boolean isPersistent = false;
	private String[] attributeNames = new String[0];
	private int position;
	private boolean isVisible;
	private String description;

	/**
	 * Reads a stored key from the cursor, starting at the given offset.
	 *
	 * @param i
	 * @param offset
	 * @return the restored key
	 */
	protected static PersistentKey keyAt(PersistentDimension dimension, long index, Cu i, int offset) {
		// Reads from the id onward, so offset must already be past the index that appendTo()
		// writes first. The field order must stay the same as in appendTo().
		String id = i.stringAt(offset);
		offset = i.skipString(offset);
		long parentIndex = i.longAt(offset);
		offset = i.skipLong(offset);
		int position = (int) i.longAt(offset);
		offset = i.skipLong(offset);
		boolean isVisible = i.booleanAt(offset);
		offset = i.skipBoolean(offset);
		String description = null;
		// 22 is the type code of a stored null
		if (i.typeAt(offset) != Cu.TYPE_NULL) {
			description = i.stringAt(offset);
			offset = i.skipString(offset);
		} else {
			offset = i.skipNull(offset);
		}
		PersistentKey result = new PersistentKey(dimension, id, index, parentIndex, position, isVisible, description);
		// Only keys read back from storage are marked persistent.
		result.isPersistent = true;
		result.childrenCount = (int) i.longAt(offset);
		offset = i.skipLong(offset);
		int indexLength = (int) i.longAt(offset);
		offset = i.skipLong(offset);
		result.attributeNames = new String[indexLength];
		for (int n = 0; n < indexLength; n++) {
			int attributeNum = (int) i.longAt(offset);
			offset = i.skipLong(offset);
			// Attributes are stored as ordinals and mapped back to names, so ordinals must not
			// change once written.
			result.attributeNames[n] = dimension.getAttribute(attributeNum).getName();
		}
		return result;
	}

	/** The level. */
	private int level = -1;

	/**
	 * Instantiates a new persistent key instance.
	 *
	 * @param newId the new id
	 * @param dimension the dimension
	 */
	protected PersistentKey(PersistentDimension dimension, String newId, long index, long parentIndex, int position, boolean isVisible, String description)
	{
		super();
		_dimension = dimension;
		id = newId;
		this.index = index;
		this.parentIndex = parentIndex;
		hashcode = newId.hashCode();
		this.position = position;
		this.isVisible = isVisible;
		this.description = description;
	}

	/**
	 * Gets the dimension.
	 *
	 * @return The Dimension.
	 */
	@Override
	public final Dimension getDimension() {
		return _dimension;
	}

	/**
	 * Gets the id.
	 *
	 * @return The id.
	 */
	@Override
	public final String getId() {
		return id;
	}

	/**
	 * Gets the parent key.
	 *
	 * @return null if key has no parent
	 * @throws IOlapException
	 */
	@Override
	public Key getParent() throws IOlapException {
		// Index 0 is the root, which has no parent.
		if (index == 0) {
			return null;
		} else {
			return _dimension.findKey(getParentIndex());
		}
	}

	/**
	 * Gets the level of this key.
	 *
	 * @return If a key has no parent level is 0.
	 * If a key has a parent but no parent.parent level is 1
	 * @throws IOlapException
	 */
	@Override
	public final int getLevel() throws IOlapException {
		// The level is computed once and then cached; -1 means it is not computed yet.
		if (level >= 0) {
			return level;
		}
		if (index == 0) {
			level = 0;
		} else {
			// Children of the root are level 1 without loading the parent. Deeper keys recurse up
			// the parent chain.
			if (parentIndex == 0) {
				level = 1;
			} else {
				level = getParent().getLevel() + 1;
			}
		}
		return level;
	}

	/**
	 * @return the position
	 */
	@Override
	public final int getPosition() {
		return position;
	}

	/**
	 * @return true if key has no parent
	 */
	@Override
	public final boolean isRoot() {
		return index == 0;
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Key otherKey) {
		// Orders by dimension, then puts the root first, then orders siblings by position,
		// otherwise by their parents. Equal indexes give 0, and any IOlapException gives -1.
		try {
			int compare = _dimension.compareTo(otherKey.getDimension());
			if (compare != 0) {
				return compare;
			}
			if (otherKey.getIndex() == getIndex()) {
				return 0;
			}

			if (isRoot()) {
				return -1;
			}

			if (otherKey.isRoot()) {
				return 1;
			}

			// otherKey must be a PersistentKey at this point, or the cast throws.
			PersistentKey otherLoadedKey = (PersistentKey) otherKey;
			if (getParentIndex() == otherLoadedKey.getParentIndex()) {
				return position - otherKey.getPosition();
			}

			return getParent().compareTo(otherKey.getParent());
		} catch (IOlapException e) {
			return -1;
		}
	}

	/**
	 * Returns true if this key is child key of parameter key. Returns also true
	 * if keys are identical.
	 * @param otherKey
	 */
	@Override
	public boolean isChildOf(Key otherKey) throws IOlapException {
		// True for the key itself, for a direct child and for any deeper descendant. The parent
		// index is tested before the parent is loaded.
		if (otherKey == null) {
			return false;
		}
		if (_dimension != otherKey.getDimension()) {
			return false;
		} else if (getIndex() == otherKey.getIndex()) {
			return true;
		} else if (getParentIndex() == otherKey.getIndex()) {
			return true;
		}
		Key parent = getParent();
		if (parent == null) {
			return false;
		} else {
			return getParent().isChildOf(otherKey);
		}
	}

	/**
	 * Previous key on the same level: the previous sibling, else the last child of the nearest
	 * preceding parent-level key that has children. The root gives null.
	 */
	@Override
	public Key getPrev() throws IOlapException {
		PersistentKey parent = (PersistentKey) getParent();
		if (parent == null) {
			return null;
		}
		int position = getPosition();
		if (position == 0) {
			PersistentKey parentPrev = (PersistentKey) parent.getPrev();
			// Parent-level keys without children have nothing to return, so they are passed over.
			while (parentPrev != null && parentPrev.countChildren() == 0) {
				parentPrev = (PersistentKey) parentPrev.getPrev();
			}
			if (parentPrev == null) {
				return null;
			}
			return parentPrev.getChild(parentPrev.countChildren() - 1);
		} else {
			return parent.getChild(position - 1);
		}
	}

	/**
	 * Next key on the same level: the next sibling, else the first child of the nearest following
	 * parent-level key that has children. The root gives null.
	 */
	@Override
	public Key getNext() throws IOlapException {
		PersistentKey parent = (PersistentKey) getParent();
		if (parent == null) {
			return null;
		}
		int position = getPosition();
		if (position == parent.countChildren() - 1) {
			PersistentKey parentNext = (PersistentKey) parent.getNext();
			while (parentNext != null && parentNext.countChildren() == 0) {
				parentNext = (PersistentKey) parentNext.getNext();
			}
			if (parentNext == null) {
				return null;
			}
			return parentNext.getChild(0);
		} else {
			return parent.getChild(position + 1);
		}
	}

	/**
	 * Hash code.
	 *
	 * @return The hashcode.
	 */
	@Override
	public final int hashCode() {
		return hashcode;
	}

	/**
	 * @return the index
	 */
	@Override
	public final long getIndex() {
		return index;
	}

	/**
	 * @return the parentIndex
	 */
	@Override
	public final long getParentIndex() {
		return parentIndex;
	}

	/**
	 * To string.
	 *
	 * @return The qualified key id.
	 */
	@Override
	public String toString() {
		return new StringBuilder().append(_dimension.getName()).append(":'").append(id).append('\'').toString();
	}

	/**
	 * Gets the children iterator.
	 *
	 * @return The children iterator.
	 * @throws IOlapException
	 */
	@Override
	public Iterator<Key> getChildrenIterator(IOlapProcess process) throws IOlapException {
		// Skips the scan when the key has no children.
		if (childrenCount == 0) {
			return new EmptyIterator<>();
		}
		return new ChildrenIterator(_dimension, getIndex());
	}

	/**
	 * Looks up the child at a position via the entry keyed by parent index and position; the child
	 * index follows the position. Gives null when position is not below childrenCount or no entry
	 * exists.
	 */
	private Key getChild(int position) throws IOlapException {
		try {
			if (position >= childrenCount) {
				return null;
			}
			Cu i = Cu.alloc();
			i.append(PersistentDimension.PREFIX_PARENT_CHILD).append(getIndex()).append(position);
			int ioffset = i.length();
			if (!_dimension.getDB().next(i, ioffset)) {
				return null;
			}
			long childIndex = i.longAt(ioffset);
			return _dimension.findKey(childIndex);
		} catch (Throwable t) {
			throw new IOlapException(t);
		}
	}

	protected void addChild(Key child) throws IOlapException {
		// childrenCount is an int, so it cannot count beyond Integer.MAX_VALUE.
		if (childrenCount >= Integer.MAX_VALUE) {
			throw new IOlapException(new StringBuilder().append("Too many children under ").append(toString()).append("' (more than ").append(Integer.MAX_VALUE).append(")").toString());
		}
		childrenCount++;
		// The stored form includes childrenCount, so the changed key is handed back to the
		// dimension.
		_dimension.rememberNewKey(null, this);
	}

	public int countChildren() {
		return childrenCount;
	}

	/**
	 * Equals.
	 *
	 * @param other
	 * @return True on equality else false.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object other) {
		// A null argument or one that is not a PersistentKey fails the cast or field access, which
		// gives false.
		try {
			PersistentKey otherKey = (PersistentKey) other;
			if (_dimension != otherKey._dimension) {
				return false;
			}
			return index == otherKey.index;
		} catch (Throwable t) {
			return false;
		}
	}

	public boolean isPersistent() {
		return isPersistent;
	}

	/**
	 * setPersistent does not make the key object persistent in DB.
	 * Use it only for restoring an object that is already in database.
	 */
	protected void setPersistent() {
		isPersistent = true;
	}

	@Override
	public void addAttribute(String name, Object value)
			throws IOlapException {
		_dimension.writeAttribute(this, name, value, null);
	}

	@Override
	public void addLink(String name, Key key, String relinkName, IOlapProcess process) throws IOlapException {
		_dimension.writeAttribute(this, name, key, process);
		// With a relinkName, a reverse link from key back to this key is written too.
		if (relinkName != null) {
			key.addLink(relinkName, this, null, process);
		}
	}

	/**
	 * If attribute name is unknown, it is inserted into the known index names specifying this key.
	 * The information is also temporarily stored here and must be persistently stored in dimension.
	 *
	 * @param name
	 * @throws IOlapException
	 */
	protected void addAttributeName(String name) throws IOlapException {
		// Duplicate names are ignored. A new name grows the array by one and hands the key back to
		// the dimension, since the names are part of its stored form.
		boolean isNew = true;
		for (String indexName : attributeNames) {
			if (indexName.equals(name)) {
				isNew = false;
				break;
			}
		}
		if (isNew) {
			String[] newIndexNames = new String[attributeNames.length+1];
			System.arraycopy(attributeNames, 0, newIndexNames, 0, attributeNames.length);
			newIndexNames[newIndexNames.length-1] = name;
			attributeNames = newIndexNames;
			_dimension.rememberNewKey(null, this);
		}
	}

	/**
	 * @return the know index names specifying this key.
	 */
	@Override
	public String[] getAttributeNames() {
		return attributeNames;
	}

	@Override
	public Iterator<Object> getAttributes(String name)
			throws IOlapException {
		// Only names recorded on this key are read from the DB; any other name gives an empty
		// iterator.
		for (String indexName : attributeNames) {
			if (indexName.equals(name)) {
				return _dimension.readAttribute(this, name);
			}
		}
		return new ArrayList<Object>().iterator();
	}

	@Override
	public void appendTo(Cu i) {
		try {
			// The order must match keyAt(), which reads everything after the index. Position,
			// children count and ordinals are read back with longAt() and cast to int.
			i.append(getIndex());
			i.append(id);
			i.append(getParentIndex());
			i.append(getPosition());
			i.append(isVisible);
			// A null description is written as a null marker, which keyAt() detects by type code.
			if (description == null) {
				i.appendNull();
			} else {
				i.append(description);
			}
			i.append(childrenCount);
			i.append(attributeNames.length);
			for (String indexName : attributeNames) {
				i.append(_dimension.getAttribute(indexName).getOrdinal());
			}
		}catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	/**
	 * Returns (parent index | index) XOR id checksum
	 * The objective is to get a checksum that is different if key is changed.
	 */
	public long getChecksum() {
		// The parent index goes in the high 32 bits, OR-ed with the index. The shift on the id
		// hash is done on the int before widening, so bits moved past bit 31 are lost and a shift
		// of 32 acts as 0.
		long keyChecksum = getParentIndex() << 32 | getIndex();
		// The remainder lies in -32..32, and abs turns it into a shift of 0..32. Example: parent 1
		// and index 5 give 4294967301, whose remainder is 9, so the id hash is shifted left by 9.
		int keyShift = Math.abs((int) (keyChecksum % 33));
		long idChecksum = id.hashCode() << keyShift;
		return keyChecksum ^ idChecksum;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}

	@Override
	public String getDescription() {
		return description;
	}

}
