/*
 * Holds a per-dimension selection of keys for one model, with one slot per dimension at the
 * model's ordinal; a slot is null (unrestricted), a single Key, or a collection of Keys. Adding
 * keys grows a slot from null to a Key to a collection, and clears the cached hash. Iterating
 * expands the slots into the cartesian product of coordinates, taking the root coordinate's key
 * wherever a slot is null or empty. Derived filters copy the slot array, link back to their parent
 * through prev, and may carry an iteration value.
 */
package de.dorlevex.server.model;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.SingleValueIterator;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Filter implements Iterable<Coordinate>, Cloneable {

	private Model model = null;
	
	/**
	 * Collections stored here are handed out directly by getKeys(int) and getKeysIterator(int), so
	 * changing what those return changes this filter.
	 */
	private Object[] _keys = null;
	
	private Filter prev = null;
	
	private Object iterationValue = null;
	
	/**
	 * Chooses the collection created when a slot grows past one key: a HashSet drops duplicate
	 * keys, an ArrayList keeps them in insertion order.
	 */
	private boolean isUnique;
	
	/**
	 * Cached result of hashCode(); mutators set it back to null so the next call recomputes it.
	 */
	private Integer hashCode;

	/**
	 * Used only by getCopy and inherit, which fill in every field themselves.
	 */
	private Filter() {}
	
	public Filter(Model model) {
		this.model = model;
		_keys = new Object[model.countDimensions()];
	}
	
	public Filter(Model model, boolean unique) {
		this.model = model;
		_keys = new Object[model.countDimensions()];
		this.isUnique = unique;
	}

	/**
	 * Copies exactly countDimensions() keys, so the coordinate must hold at least that many; a
	 * null coordinate leaves every slot unrestricted.
	 */
	public Filter(Model model, Coordinate coordinate) {
		this.model = model;
		_keys = new Object[model.countDimensions()];

		if (coordinate != null) {
			System.arraycopy(coordinate.getKeys(), 0, _keys, 0, _keys.length);
		}
	}
	
	/**
	 * Child filter whose slot for newKey's dimension holds only newKey, which is also kept as the
	 * iteration value; a null newKey leaves the copied slots unchanged.
	 */
	public Filter(Filter filter, Key newKey) {
		this.prev = filter;
		
		this.model = filter.model;
		this.isUnique = filter.isUnique;
		// copyArray gives each collection slot its own collection, so adding keys here leaves the
		// parent's lists untouched. The Key objects themselves are shared.
		_keys = copyArray(filter);
		iterationValue = newKey;
		
		setKey(newKey);		
	}
	
	/**
	 * Set slots become new HashSets and other collections new ArrayLists, so a set slot stays a
	 * set even when isUnique is false; nulls and single keys are shared by reference.
	 */
	@SuppressWarnings("unchecked")
	private Object[] copyArray(Filter filter) {		
		Object[] result = new Object[filter._keys.length];
		for(int n = 0; n < result.length; n++) {
			Object o = filter._keys[n];
			if (o instanceof Set) {
				result[n] = new HashSet<Key>((Collection<Key>) o);
			}
			else if (o instanceof Collection) {
				result[n] = new ArrayList<Key>((Collection<Key>) o);
			}
			else {
				result[n] = o;
			}
		}
		return result;
	}
	
	public Filter(Filter filter, Object iterationValue) {
		this.prev = filter;
		
		this.model = filter.model;
		this.isUnique = filter.isUnique;
		_keys = copyArray(filter);
		this.iterationValue = iterationValue;
	}

	/**
	 * isUnique stays false here, so two keys of one dimension end up in an ArrayList, e.g. A then
	 * B gives [A, B].
	 */
	public Filter(Model model, Collection<Key> newKeys) {
		this.model = model;
		_keys = new Object[model.countDimensions()];
		addKeys(newKeys);
	}
	
	public Filter(Model model, Iterator<Key> newKeys) {
		this.model = model;
		_keys = new Object[model.countDimensions()];
		addKeys(newKeys);
	}

	/**
	 * Each dimension named in newKeys is cleared before the new keys are added; other dimensions
	 * keep the parent's selection.
	 */
	public Filter(Filter filter, Collection<Key> newKeys) {
		this.prev = filter;
		
		this.model = filter.model;
		this.isUnique = filter.isUnique;
		_keys = copyArray(filter);
		replaceKeys(newKeys);
	}

	public Filter getPrev() {
		return prev;
	}
	
	/**
	 * Keeps the same prev, making a sibling of this filter; inherit makes this filter the parent
	 * instead. Neither copies the iteration value.
	 */
	public Filter getCopy() {
		Filter newFilter = new Filter();
		newFilter.model = this.model;
		newFilter._keys = copyArray(this);
		newFilter.isUnique = this.isUnique;
		newFilter.prev = this.prev;
		return newFilter;
	}
	
	public Filter inherit() {
		Filter newFilter = new Filter();
		newFilter.model = this.model;
		newFilter._keys = copyArray(this);
		newFilter.isUnique = this.isUnique;
		newFilter.prev = this;
		return newFilter;
	}
	
	public Model getModel() {
		return model;
	}
	
	/**
	 * Replaces the whole slot, discarding any collection held there.
	 */
	public void setKey(Key key) {
		if (key == null) {
			return;
		}
		int ordinal = model.getOrdinal(key.getDimension());
		_keys[ordinal] = key;
		hashCode = null;
	}
	
	public void setKeys(IOlapProcess process, Collection<Key> newKeys) throws IOlapException {
		if (newKeys == null) {
			return;
		}
		setKeys(process, newKeys.iterator());
	}

	/**
	 * news marks dimensions already met in this call: the first key of a dimension clears its old
	 * slot, and later keys of that dimension accumulate. E.g. slot X, then keys A and B of the
	 * same dimension, gives [A, B]; dimensions not mentioned keep their keys.
	 */
	public void setKeys(IOlapProcess process, Iterator<Key> newKeys) throws IOlapException {
		boolean[] news = new boolean[model.countDimensions()];
		while(newKeys.hasNext()) {
			process.checkInterrupt();
			Key key = newKeys.next();
			if (key != null) {
				int ordinal = this.model.getOrdinal(key.getDimension());
				if (!news[ordinal]) {
					_keys[ordinal] = null;
					news[ordinal] = true;
				}
				addKey(key, ordinal);
			}
		}
		hashCode = null;
	}
	
	public void setKeys(Filter filter) {
		try {
			int p = 0;
			// Only non-null slots of the other filter overwrite. Collections are copied, so the
			// filters do not share them.
			for(Object o : copyArray(filter)) {
				if (o != null) {
					_keys[p] = o;
				}
				p++;
			}
			hashCode = null;
		}
		catch(NullPointerException e) {
			// at the moment we ignore this
		}
	}
	
	@SuppressWarnings("unchecked")
	public void addKeys(Collection<Key> newKeys, int ordinal) {
		if (newKeys == null) {
			return;
		}
		Object oldKeys = _keys[ordinal];
		if (oldKeys == null) {
			Collection<Key> list = createCollection();
			list.addAll(newKeys);
			_keys[ordinal] = list;
		}
		else if (oldKeys instanceof Key) {
			Collection<Key> list = createCollection();
			list.add((Key) oldKeys);
			list.addAll(newKeys);
			_keys[ordinal] = list;
		}
		else {
			Collection<Key> list = (Collection<Key>)oldKeys;
			list.addAll(newKeys);
		}
		hashCode = null;
	}
	
	public void addKeys(Collection<Key> newKeys) {
		if (newKeys == null) {
			return;
		}
		addKeys(newKeys.iterator());
	}

	public void addKeys(Iterator<Key> i)  {
		while(i.hasNext()) {
			addKey(i.next());
		}
	}

	public void addKey(Key key) {
		if (key == null) {
			return;
		}
		addKey(key, model.getOrdinal(key.getDimension()));
	}
	
	@SuppressWarnings("unchecked")
	public void addKey(Key key, int ordinal) {
		if (key == null) {
			return;
		}
		Object oldKeys = _keys[ordinal];
		if (oldKeys == null) {
			_keys[ordinal] = key;
		}
		else if (oldKeys instanceof Key) {
			Collection<Key> list = createCollection();
			list.add((Key) oldKeys);
			list.add(key);
			_keys[ordinal] = list;
		}
		else {
			Collection<Key> list = (Collection<Key>)oldKeys;
			list.add(key);
		}
		hashCode = null;
	}
	
	@SuppressWarnings("unchecked")
	private Collection<Key> createCollection() { 
		return isUnique ? (Collection<Key>)new HashSet<Key>() : (Collection<Key>)new ArrayList<Key>();
	}
	
	@SuppressWarnings("unchecked")
	public Collection<Key> getKeys() {
		List<Key> result = new ArrayList<Key>();
		for(int n = 0; n < _keys.length; n++) {
			if (_keys[n] != null) {
				if (_keys[n] instanceof Key) {
					result.add((Key) _keys[n]);
				}
				else {
					Collection<Key> list = (Collection<Key>)_keys[n];
					result.addAll(list);
				}
			}
		}
		return result;
	}
	
	public List<Key> getKeys(Dimension dimension) throws IOlapException {
		int ordinal = model.getOrdinal(dimension);
		return getKeys(ordinal);
	}

	@SuppressWarnings("unchecked")
	public List<Key> getKeys(int ordinal) throws IOlapException {
		assert(ordinal < _keys.length);
		
		Object keys = _keys[ordinal];
		
		if (keys == null) {
			return new ArrayList<Key>();
		}
		else if (keys instanceof Key) {
			List<Key> result = new ArrayList<Key>();
			result.add((Key) keys);
			return result;
		}
		else if (keys instanceof ArrayList<?>) { 
			return (List<Key>) keys;
		}
		else {
			List<Key> result = new ArrayList<Key>();
			result.addAll((Collection<Key>) keys);
			return result;
		}
		
	}	

	public Iterator<Key> getKeysIterator(Dimension dimension) throws IOlapException {
		int ordinal = model.getOrdinal(dimension);
		return getKeysIterator(ordinal);
	}

	@SuppressWarnings("unchecked")
	public Iterator<Key> getKeysIterator(int ordinal) throws IOlapException {
		assert(ordinal < _keys.length);
		
		Object keys = _keys[ordinal];
		
		if (keys == null) {
			return new EmptyIterator<Key>();
		}		
		else if (keys instanceof Key) {
			return new SingleValueIterator<Key>((Key) keys);
		}
		else {
			return ((Collection<Key>) keys).iterator(); 
		}
	}	

	public Key getKey(Dimension dimension) {
		return getKey(model.getOrdinal(dimension));
	}

	@SuppressWarnings("unchecked")
	public Key getKey(int ordinal) {
		Object dimensionKeys = _keys[ordinal];
	
		if (dimensionKeys == null) {
			return null;
		}
		else if (dimensionKeys instanceof Key) {
			return (Key) dimensionKeys;
		}
		else if (dimensionKeys instanceof ArrayList<?>) {
			return ((ArrayList<Key>) dimensionKeys).get(0);
		}
		else {
			return ((Collection<Key>) dimensionKeys).iterator().next();
		}
	}

	/**
	 * Clears slots that match the other filter's, so only dimensions where the two differ remain
	 * set.
	 */
	public void keepDifferentDimensions(Filter other) {
		if (other == null) {
			return;
		}
		
		for(int n = 0; n < _keys.length; n++) {
			if (isEqual(_keys[n], other._keys[n])) {
				_keys[n] = null;
			}
		}
		hashCode = null;
	}
	
	public String toString() {
		return toString(true);
	}
	
	@SuppressWarnings("unchecked")
	public String toString(boolean showRoots) {
		try {
			StringBuffer buffer = new StringBuffer();
			buffer.append(getModel().toString());
			buffer.append("[");
			boolean firstKey = true;
			for (int d = 0; d < _keys.length; d++) {
				Object keys = _keys[d];
				
				if (keys != null) {
					if (!(keys instanceof Key)) {
						Collection<Key> list = (Collection<Key>) keys;
						boolean firstKeyInList = true;
						for(Key key : list) {
							if (key.isRoot() && !showRoots) {
								continue;
							}
							if (!firstKeyInList) {
								buffer.append(",");
							}
							else {
								if (!firstKey) {
									buffer.append(";");
								}
								Dimension dimension = this.getModel().getDimension(d);
								buffer.append(dimension.getName());
								buffer.append("=");
							}
							// firstKey turns false only once a key is written, so ";" never
							// precedes a dimension that printed nothing.
							firstKey = false;
							firstKeyInList = false;
							buffer.append(key.getId()); 
						}
					}
					else {
						Key key = (Key) keys;
						if (key.isRoot() && !showRoots) {
							continue;
						}
						if (!firstKey) {
							buffer.append(";");
						}
						firstKey = false;
						Dimension dimension = key.getDimension();
						buffer.append(dimension.getName());
						buffer.append("=" + key.getId() + "");
					}
				}
			}
	
			buffer.append("]");
			return buffer.toString();
		}
		catch(IOlapException e) {
			return e.getMessage();
		}
	}
	
	@SuppressWarnings("unchecked")
	private boolean isEqual(Object keys1, Object keys2) {
		if (keys1 == null && keys2 == null) {
			return true;
		}
		if (keys1 == null || keys2 == null) {
			return false;
		}
		if (keys1 instanceof Key && keys2 instanceof Key) {
			return keys1.equals(keys2);
		}

		Collection<Key> keyArray1;
		if (keys1 instanceof Collection) {
			keyArray1 = (Collection<Key>) keys1;
		}
		else {
			keyArray1 = new ArrayList<Key>();
			keyArray1.add((Key) keys1);
		}
		
		Collection<Key> keyArray2;
		if (keys2 instanceof Collection) {
			keyArray2 = (Collection<Key>) keys2;
		}
		else {
			keyArray2 = new ArrayList<Key>();
			keyArray2.add((Key) keys2);
		}
		if (keyArray1.size() != keyArray2.size()) {
			return false;
		}
		
		Iterator<Key> i1 = keyArray1.iterator();
		Iterator<Key> i2 = keyArray2.iterator();
		while (i1.hasNext() && i2.hasNext()) {
			if (! i1.next().equals(i2.next()) ) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Snapshots the slots into arrays at construction, so later changes to the filter are not
	 * seen. size is the product of slot lengths, e.g. 2 × 3 × 1 gives 6 coordinates.
	 */
	private static class CoordinatesIterator implements Iterator<Coordinate> {
		
		private Model model;
		private Key[][] keys;
		private int size;
		
		private int pos;
		
		private CoordinatesIterator(Filter filter) {
			try {
				this.model = filter.getModel();
				Object[] filterKeys = filter._keys;
				int len = filterKeys.length;
				this.rootCoordinate = filter.getModel().getRootCoordinate();
				size = 1;
				keys = new Key[len][];
				for(int n = 0; n < len; n++) {
					Object e = filterKeys[n];
					if (e == null) {
						// Unrestricted dimensions take the root coordinate's key at that position.
						keys[n] = new Key[] { rootCoordinate.get(n) }; 
					}
					else if (filterKeys[n] instanceof Key) {
						keys[n] = new Key[] { (Key) e };
					}
					else {
						@SuppressWarnings("unchecked")
						Collection<Key> l = (Collection<Key>) e;
						if (l.isEmpty()) {
							keys[n] = new Key[] { rootCoordinate.get(n) };
						}
						else {
							keys[n] = l.toArray(new Key[0]);
						}
					}
					size *= keys[n].length;
				}
				pos = 0;
			}
			catch(IOlapException e) {
				throw new RuntimeException(e);
			}
		}

		public boolean hasNext() {
			if (pos < size) {
				return true;
			}
			else {
				return false;
			}
		}

		private Coordinate rootCoordinate;
		
		/**
		 * The last dimension varies fastest. For lengths [2, 3] and pos 4: n=1 gives 4 % 3 = 1;
		 * div becomes 3; n=0 gives (4 / 3) % 2 = 1, so the coordinate is [k0[1], k1[1]].
		 */
		public Coordinate next() {
			Key[] result = new Key[keys.length];
			// pos is decoded as a mixed-radix number, one digit per dimension
			long div = 1;
			for(int n = keys.length - 1; n >= 0; n--) {
				int l = keys[n].length;
				result[n] = keys[n][(int)(pos / div) % l];
				div *= l;
			}
			pos++;
			return new Coordinate(model, result);
		}

		public void remove() {
		}
		
	}

	/**
	 * If every set slot holds a single key, one coordinate is built on a copy of the root. No set
	 * slot gives the root coordinate itself; any collection slot, even with one element, switches
	 * to the full product iterator.
	 */
	public Iterator<Coordinate> iterator() {
		
		try {
			Coordinate c = null;
			for (int n = 0; n < _keys.length; n++) {
				if (_keys[n] != null) {
					
					if (!(_keys[n] instanceof Key)) {
						return new CoordinatesIterator(this); 
					}
					
					if (c == null) {
						c = new Coordinate(model.getRootCoordinate()); 
					}
					
					c.set((Key) _keys[n], n);
				}
			}
			
			if (c == null) {
				return new SingleValueIterator<Coordinate>(model.getRootCoordinate());
			}
			return new SingleValueIterator<Coordinate>(c);
		}
		catch(IOlapException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Looks only at the slot of key's own dimension; without assertions a null key fails at
	 * getDimension().
	 */
	public boolean containsKey(Key key) {
		assert(key != null);
		int ordinal = model.getOrdinal(key.getDimension());
		Object keys = _keys[ordinal];
		if (keys != null) {
			if (keys instanceof Key) {
				return key.equals(keys);
			}
			else {
				@SuppressWarnings("unchecked")
				Collection<Key> list = (Collection<Key>) keys;
				return list.contains(key);
			}
		}
		return false;
	}

	public void removeDimension(Dimension dimension) {
		int ordinal = model.getOrdinal(dimension);
		_keys[ordinal] = null;
		hashCode = null;
	}

	public void removeDimension(int ordinal) {
		_keys[ordinal] = null;
		hashCode = null;
	}

	/**
	 * Looks one element ahead: a key passes if this filter contains it, and null keys always pass.
	 * Membership is checked lazily, so changes to the filter while iterating affect keys not yet
	 * reached.
	 */
	private class ReduceIterator implements Iterator<Key> {
		
		private Iterator<Key> iterator;
		private boolean hasNext = false;
		private Key next;
		
		private ReduceIterator(Iterator<Key> iterator) {
			this.iterator = iterator;
			findNext();
		}

		public boolean hasNext() {
			return hasNext;
		}

		public Key next() {
			Key previousNext = next;
			findNext();
			return previousNext;
		}

		public void remove() {
		}
		
		private void findNext() {
			hasNext = false;
			while (iterator.hasNext()) {
				next = iterator.next();
				if (next == null || Filter.this.containsKey(next)) {
					hasNext = true;
					break;
				}
			}
		}
	}
	
	public Iterator<Key> reduce(Iterator<Key> keys) {
		return new ReduceIterator(keys);
	}
	
	/**
	 * Compares only the slots, not model, prev or iteration value, and expects obj to be a Filter
	 * with at least as many slots.
	 */
	public boolean equals(Object obj) {
		Filter other = (Filter)obj;
		for(int n = 0; n < _keys.length; n++) {
			if (!isEqual(_keys[n], other._keys[n])) {
				return false;				
			}
		}
		return true;
	}
	
	/**
	 * Derived from toString(true) and cached until a mutator resets the field.
	 */
	public int hashCode() {
		if (hashCode != null) {
			return hashCode.intValue();
		}
		return hashCode = toString().hashCode();
	}
	
	/**
	 * Lists dimensions with a non-null slot in model order, including slots holding an empty
	 * collection.
	 */
	public List<Dimension> getDimensions() {
		List<Dimension> result = new ArrayList<Dimension>();
		for(Dimension dimension : model.getDimensions()) {
			int ordinal = model.getOrdinal(dimension);
			if (_keys[ordinal] != null) {
				result.add(dimension);
			}
		}
		return result;
	}

	private class DimensionsIterator implements Iterator<Dimension> {

		/**
		 * p always points past the last slot examined, so each findNext resumes where the previous
		 * one stopped.
		 */
		int p = 0;
		Dimension next = null;
		
		public DimensionsIterator() {
			findNext();
		}
		
		public boolean hasNext() {
			if (next != null) {
				return true;
			}
			return false;
		}

		public Dimension next() {
			Dimension result = next;
			findNext();
			return result;
		}

		private void findNext() {
			next = null;
			while(p < _keys.length) {
				if (_keys[p] != null) {
					next = Filter.this.getModel().getDimension(p);
					p++;
					break;
				}
				p++;
			}
		}
		
		public void remove() {
		}
	}
	
	public Iterator<Dimension> getDimensionsIterator() {
		return new DimensionsIterator();
	}

	/**
	 * Emits name=id pairs joined by "&", dimensions first and then parameters, with no encoding. A
	 * parameter named like any model dimension is skipped even if that dimension has no keys; e.g.
	 * Region=N&Region=S&mode=x.
	 */
	public String convertToQueryString(QueryParameter[] parameters) throws IOlapException {
		StringBuffer buffer = new StringBuffer();
		Set<String> names = new HashSet<String>();
		for(Dimension dimension : model.getDimensions()) {
			String name = dimension.getName();
			names.add(name);
			for(Key key : getKeys(dimension)) {
				if (buffer.length() > 0) {
					buffer.append('&');
				}
				buffer.append(name);
				buffer.append('=');
				buffer.append(key.getId());
			}
		}
		if (parameters != null) {
			for(int n = 0; n < parameters.length; n++) {
				String name = parameters[n].getName();
				if (names.contains(name)) {
					continue;
				}
				String[] values = parameters[n].getValues();
				for(int m = 0; m < values.length; m++) {
					if (buffer.length() > 0) {
						buffer.append('&');
					}
					buffer.append(name);
					buffer.append('=');
					buffer.append(values[m]);
				}
			}
		}
	
		return buffer.toString();
	}

	public Object getIteration() {
		return iterationValue;
	}

	/**
	 * Each key goes to its own dimension via addKey, so a single-key slot here becomes a
	 * collection.
	 */
	public void add(Filter other) throws IOlapException {
		for (Dimension dimension : other.getDimensions()) {
			addKeys(other.getKeys(dimension));
		}
	}

	/**
	 * For each restricted dimension it writes the ordinal and then the key indexes narrowed to
	 * int; any failure is rethrown as a RuntimeException.
	 */
	public void appendTo(Cu cu) {
		 try {
			 for (Dimension dimension : getDimensions()) {
				 cu.append(model.getOrdinal(dimension));
				 List<Key> keys = getKeys(dimension);
				 int[] ids = new int[keys.size()];
				 for(int n = 0; n < ids.length; n++) {
					 ids[n] = (int) keys.get(n).getIndex(); 
				 }
				 cu.append(ids);
			 }
		 }
		 catch (Throwable e) {
			 throw new RuntimeException(e);
		 }
	}

	public void addTo(Set<Key> keys) {
		for(int n = 0; n < _keys.length; n++) {
			if (_keys[n] != null) {
				if (_keys[n] instanceof Key) {
					keys.add((Key) _keys[n]);
				}
				else {
					@SuppressWarnings("unchecked")
					Collection<Key> list = (Collection<Key>)_keys[n];
					keys.addAll(list);
				}
			}
		}
	}

	/**
	 * Clears every dimension present in set before adding, so keys of the same dimension
	 * accumulate while absent dimensions keep their old slots.
	 */
	public void replaceKeys(Collection<Key> set) {
		for(Key key : set) {
			if (key != null) {
				removeDimension(key.getDimension());
			}
		}
		addKeys(set);
	}

}
