/*
 * Holds cube values as a tree of nodes with one level per dimension: the fact dimension first, the
 * rest in DimensionSizeComparator order, and the line dimension, if any, last. addValue walks down
 * by each level's filter key indices, using the root key where a level has none, and stores or
 * aggregates the value at the last level. Several keys on one level share one child node tagged
 * with the XOR of their hash codes. getValues, containsFilter and lookup follow the same paths,
 * and nodes beyond the configured count are kept in a BTree in a temporary file.
 */
package de.dorlevex.server.matrix.nodes;

import de.dorlevex.btree.BTree;
import de.dorlevex.btree.BTreeFactory;
import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.impl.DimensionSizeComparator;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.util.WeightedDouble;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stores the values of all dimensions in a tree of Node objects with one
 * tree level per dimension, indexed by the key indices.
 * 
 */
public class MemoryCube {

	/**
	 * A distinct String instance that is always compared with ==, so only this object marks a
	 * stored null.
	 */
	private static final String NULL_VALUE = new String("");

	/**
	 * Overwritten by the configured limit in the constructor before startNode is created.
	 */
	private int maxNodeCount = 1000000;

	private Dimension[] dimensions;

	private Node startNode;

	private int nodeCount;

	/**
	 * ordinals[n] is the model ordinal of dimensions[n], used to fetch that level's keys from a
	 * Filter.
	 */
	private int[] ordinals;
	
	private BTree db;

	private File tmpFile;

	/**
	 * Constructs the data structure with the dimension(s) of the specified
	 * model.
	 * 
	 * @param model
	 */
	public MemoryCube(Model model) {
		maxNodeCount = Engine.getConfig().getMaxMemoryNodeCount();
		TreeSet<Dimension> sortedDimensions = new TreeSet<Dimension>(new DimensionSizeComparator());
		sortedDimensions.addAll(model.getDimensions());
		sortedDimensions.remove(model.getFactDimension());
		Dimension lineDimension = model.getLineDimension();
		if(lineDimension != null) {
			sortedDimensions.remove(model.getLineDimension());
		}
		int pos = 0;
		dimensions = new Dimension[model.countDimensions()];
		dimensions[pos++] = model.getFactDimension();
		for(Dimension dimension : sortedDimensions) {
			dimensions[pos++] = dimension;
		}
		if(lineDimension != null) {
			dimensions[pos++] = lineDimension;
		}
		this.ordinals = new int[dimensions.length];
		for(int n=0; n<dimensions.length; n++) {
			ordinals[n] = model.getOrdinal(dimensions[n]);
		}
		startNode = createNode(0);
	}

	public void setMaxNodeCount(int count) {
		this.maxNodeCount = count;
	}

	/**
	 * Adds the specified value to the specified filter.
	 * 
	 * @param filter
	 * @param value
	 * @param aggregation
	 * @throws IOlapException
	 */
	public synchronized void addValue(Filter filter, Object value,
			int aggregation) throws IOlapException {
		// Storing NULL_VALUE instead of null keeps a set index apart from an unset one, for which
		// get returns null.
		if (value == null) {
			value = NULL_VALUE;
		}
		List<Node> nodes = new ArrayList<Node>();
		Node node;
		nodes.add(startNode);
		for (int i = 0; i < dimensions.length; i++) {
			int o = ordinals[i];
			List<Key> keys = filter.getKeys(o);
			// hash stays 0 for one key; several keys use the XOR of their hash codes, e.g. codes 6
			// and 3 give 5, tagging the child shared by that key group.
			int hash = 0;
			if (keys.isEmpty()) {
				keys.add(dimensions[i].getRootKey());
			} else {
				if (keys.size() > 1) {
					for (Key key : keys) {
						hash ^= key.hashCode();
					}
				}
			}
			List<Node> newNodes = new ArrayList<Node>();
			for (Iterator<Node> itNodes = nodes.iterator(); itNodes.hasNext();) {
				node = itNodes.next();
				// On the last level aggregation -1 overwrites, and any other code merges with the
				// stored value through aggregate.
				if (i == dimensions.length - 1) {
					for (Key key : keys) {
						int index = (int) key.getIndex();
						if (aggregation == -1) {
							node.put(index, value);
						} else {
							Object oldValue = node.get(index);
							Object newValue = aggregate(oldValue, value,
									aggregation);
							node.put(index, newValue);
						}
					}
				} else {
					Node groupNode = null;
					for (Iterator<Key> itKeys = keys.iterator(); itKeys
							.hasNext();) {
						int index = (int) itKeys.next().getIndex();
						Node keyNode = (Node) node.get(index);
						if (keyNode != null) {
							// A child tagged for another key group is deep-copied with this
							// group's hash and swapped in, so writes through this group leave
							// nodes reached through other keys unchanged.
							if (keyNode.getHash() != hash) {
								Node copyNode = keyNode.deepCopy(hash);
								newNodes.add(copyNode);
								node.replace(index, copyNode);
							} else {
								// The first child with the matching hash becomes the group node;
								// newNodes gets each further one only once.
								if (groupNode == null) {
									groupNode = keyNode;
									newNodes.add(groupNode);
								} else if (!newNodes.contains(keyNode)) {
									newNodes.add(keyNode);
								}
							}
						} else {
							// A missing child gets the group node, created once per parent and
							// shared by all its keys on this level.
							if (groupNode == null) {
								groupNode = createNode(hash);
								newNodes.add(groupNode);
							}
							node.put(index, groupNode);
						}
					}
				}
				// The running iterator keeps walking the old list, while newNodes gathers the
				// children of every parent on this level.
				nodes = newNodes;
			}
		}
	}

	/**
	 * A missing or NULL_VALUE operand yields the other; for two numbers codes 1, 5 and 6 add, 2
	 * takes the minimum, 3 the maximum and 4 averages, while -1, other codes and non-numeric pairs
	 * give null.
	 */
	private Object aggregate(Object v1, Object v2, int aggregation)
			throws IOlapException {
		if (v1 == null) {
			return v2;
		}
		if (v2 == null) {
			return v1;
		}
		if (v1 == NULL_VALUE) {
			return v2;
		}
		if (v2 == NULL_VALUE) {
			return v1;
		}
		if (v1 instanceof Number && v2 instanceof Number) {
			Number n1 = (Number) v1;
			Number n2 = (Number) v2;
			switch (aggregation) {
			case -1:
				return null;
			case 1:
			case 5:
			case 6:
				return n1.doubleValue() + n2.doubleValue();
			case 2:
				return Math.min(n1.doubleValue(), n2.doubleValue());
			case 3:
				return Math.max(n1.doubleValue(), n2.doubleValue());
			case 4:
				// For plain numbers 2 and 4 this gives new WeightedDouble(3.0, 2); a
				// WeightedDouble on the left builds its own average with the new number.
				if (n1 instanceof WeightedDouble) {
					WeightedDouble weightedDouble = (WeightedDouble) n1;
					return weightedDouble.buildAverage(n2.doubleValue());
				} else {
					return new WeightedDouble((n1.doubleValue() + n2.doubleValue()) / 2, 2);
				}
			}
		}
		return null; // Non-numeric values are not aggregated.
	}

	public void logValues() throws IOlapException {
		logValues(startNode, 0);
	}

	private void logValues(Node node, int level) throws IOlapException {
		Dimension dimension = dimensions[level];
		for (int index : node.getIndices()) {
			String keyText = dimension.findKey(index).toString();
			if (level == dimensions.length - 1) {
				Log.trace(new StringBuilder(String.valueOf(keyText)).append(" = ").append(node.get(index)).toString());
			} else {
				Log.push(Log.trace(keyText));
				logValues((Node) node.get(index), level + 1);
				Log.pop();
			}
		}
	}

	/**
	 * Returns all values of the specified filter.
	 * 
	 * @param filter
	 * @return
	 */
	public synchronized Iterator<?> getValues(Filter filter) throws IOlapException {
		List<Object> values = new ArrayList<Object>();

		addValues(values, filter, startNode, 0);

		// Callers get null, not an empty iterator, when nothing matches.
		if (values.isEmpty()) {
			return null;
		}

		return values.iterator();
	}

	/* recursive function */
	private int addValues(List<Object> values, Filter filter, Node node,
			int level) throws IOlapException {
		// Returns how many values this subtree added, following every filter key on a level or the
		// root key when it has none.
		int count = 0;
		Dimension dimension = dimensions[level];
		Iterator<Key> it = filter.getKeys(ordinals[level]).iterator();

		if (level == dimensions.length - 1) { // Is value level?
			if (it.hasNext()) {
				while (it.hasNext()) {
					int index = (int) it.next().getIndex();
					Object value = node.get(index);
					if (value != null) {
						values.add(value);
						count++;
					}
				}
			} else { // No filter specified for this dimension
				Object value = node.get((int) dimension.getRootKey().getIndex());
				// Only this root-key path skips NULL_VALUE; the keyed branch above returns a
				// stored NULL_VALUE.
				if (value != null && value != NULL_VALUE) {
					values.add(value);
					count++;
				}
			}
		} else if (it.hasNext()) { // Filter specified for this dimension and not at value level
			while (it.hasNext()) {
				Node subNode = (Node) node.get((int) it.next().getIndex());
				int subCount = 0;
				if (subNode != null) {
					subCount = addValues(values, filter, subNode, level + 1);
				}
				count += subCount;
			}
		} else { // No filter specified for this dimension and not at value level
			Node subNode = (Node) node.get((int) dimension.getRootKey().getIndex());
			if (subNode != null) {
				count = addValues(values, filter, subNode, level + 1);
			}
		}
		return count;
	}

	/**
	 * Checks whether values for the specified filter exists.
	 * 
	 * @param filter
	 * @param exactDimension
	 * @return
	 */
	public synchronized boolean containsFilter(Filter filter,
			Dimension exactDimension) throws IOlapException {
		return containsFilter(filter, 0, startNode, exactDimension);
	}

	/* recursive function */
	private boolean containsFilter(Filter filter, int level, Object nodeObject,
			Dimension exactDimension) throws IOlapException {
		// Passing the last level means a non-null value was found along the filter's path.
		if (level == dimensions.length) {
			return true;
		}
		Node node = (Node) nodeObject;
		List<Key> keys = filter.getKeys(ordinals[level]);
		if (!keys.isEmpty()) {
			for (Iterator<Key> itKey = keys.iterator(); itKey.hasNext();) {
				Key key = itKey.next();
				int i = (int) key.getIndex();
				Object subNode = node.get(i);
				if (subNode != null) {
					if (containsFilter(filter, level + 1, subNode,
							exactDimension)) {
						return true;
					}
				}
			}
		} else {
			Object subNode = node
					.get((int) dimensions[level].getRootKey().getIndex());
			if (subNode != null) {
				if (containsFilter(filter, level + 1, subNode, exactDimension)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get all fields of the specified exactDimension.
	 * 
	 * @param exactDimension
	 * @param level
	 * @return
	 */
	public List<Key> lookup(Filter filter, Dimension exactDimension, int level)
			throws IOlapException {
		List<Object> nodes = new ArrayList<Object>();
		Node node;
		nodes.add(startNode);
		for (int n = 0; n < dimensions.length; n++) {
			// At exactDimension's level a found key is kept if its getLevel equals level, it is an
			// ancestor or descendant of one of the filter's keys for that dimension, and a path
			// below it matches the rest of the filter; with no such filter keys the list is empty.
			if (dimensions[n].equals(exactDimension)) {
				Set<Key> result = new TreeSet<Key>();
				List<Key> filterKeys = filter.getKeys(exactDimension);
				for (Iterator<Object> itNodes = nodes.iterator(); itNodes
						.hasNext();) {
					node = (Node) itNodes.next();
					for (int index : node.getIndices()) {
						Key key = dimensions[n].findKey(index);
						if (!result.contains(key)) {
							if (key.getLevel() == level) {
								if (belongsTo(key, filterKeys)) {
									Object subNode = node.get(index);
									if (lookup(subNode, filter, n + 1)) {
										result.add(key);
									}
								}
							}
						}
					}
				}
				return new ArrayList<Key>(result);
			} else {
				List<Object> newNodes = new ArrayList<Object>();
				for (Iterator<Object> itNodes = nodes.iterator(); itNodes
						.hasNext();) {
					node = (Node) itNodes.next();
					List<Key> keys = filter.getKeys(ordinals[n]);
					if (keys.isEmpty()) {
						Object subNode = node.get((int) dimensions[n].getRootKey().getIndex());
						if (subNode != null && subNode != NULL_VALUE) {
							newNodes.add(subNode);
						}
					}
					for (Iterator<Key> itKey = keys.iterator(); itKey.hasNext();) {
						Key key = itKey.next();
						Object subNode = node.get((int) key.getIndex());
						if (subNode != null && subNode != NULL_VALUE) {
							newNodes.add(subNode);
						}
					}
				}
				nodes = newNodes;
			}
		}
		// Reached only when exactDimension is not one of the cube's dimensions.
		return null;
	}

	private boolean belongsTo(Key key, Collection<Key> filterKeys)
			throws IOlapException {
		Key o;
		for (Iterator<Key> it = filterKeys.iterator(); it.hasNext();) {
			o = it.next();
			if (o.isChildOf(key)) {
				return true; // o is the child of key
			}
			if (key.isChildOf(o)) {
				return true; // key is the child of o
			}
		}
		return false;
	}

	/**
	 * Follows the root key when a level has no filter keys, then every filter key, and is true
	 * once any path passes the last level.
	 */
	private boolean lookup(Object nodeObject, Filter filter, int level)
			throws IOlapException {
		if (level == dimensions.length) {
			return true;
		}
		Node node = (Node) nodeObject;
		List<Key> keys = filter.getKeys(ordinals[level]);
		if (keys.isEmpty()) {
			Object subNode = node.get((int) dimensions[level].getRootKey().getIndex());
			if (subNode != null) {
				if (lookup(subNode, filter, level + 1)) {
					return true;
				}
			}
		}
		for (Iterator<Key> itKey = keys.iterator(); itKey.hasNext();) {
			Key key = itKey.next();
			Object subNode = node.get((int) key.getIndex());
			if (subNode != null) {
				if (lookup(subNode, filter, level + 1)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Breadth-first estimate: 4 per stored index plus 8 per leaf value, so a last-level node with
	 * three values adds 3*4 + 3*8 = 36; a shared child is counted once per index that references
	 * it.
	 */
	public int getSize() {
		int size = 0;
		List<Node> nodes = new ArrayList<Node>();
		List<Node> newNodes;
		nodes.add(startNode);
		while (!nodes.isEmpty()) {
			newNodes = new ArrayList<Node>();
			Node node;
			for (Iterator<Node> itNodes = nodes.iterator(); itNodes.hasNext();) {
				node = itNodes.next();
				size += node.getIndices().length * 4;
				for (int i : node.getIndices()) {
					Object o = node.get(i);
					if (o instanceof Node) {
						Node n = (Node) o;
						newNodes.add(n);
					} else {
						size += 8;
					}
				}
			}
			nodes = newNodes;
		}
		return size;
	}

	/**
	 * The first maxNodeCount nodes, startNode included, are MemoryNodes; later ones are
	 * DatabaseNodes sharing one BTree created on first need, e.g. with a limit of 2 the third node
	 * starts the temporary file.
	 */
	private Node createNode(int hash) {
		try {
			++nodeCount;
			if (nodeCount <= maxNodeCount) {
				return new MemoryNode(hash);
			}
			if (db == null) {
				Log.debug("Outsourcing matrix data to harddisk");
				tmpFile = File.createTempFile("nodes", ".db");
				db = BTreeFactory.create(tmpFile.getAbsolutePath());
			}
			return new DatabaseNode(db, hash);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Only a cube that spilled to disk has a BTree to close and a file to delete.
		if (db != null) {
			db.close();
			tmpFile.delete();
		}
	}

}
