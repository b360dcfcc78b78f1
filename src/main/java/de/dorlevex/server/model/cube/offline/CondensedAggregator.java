package de.dorlevex.server.model.cube.offline;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.btree.cursor.EntityClass;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.ControlledBTree;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.impl.DimensionSizeComparator;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.InfinityDBHelper;
import de.dorlevex.server.util.WeightedDouble;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * High-performance data aggregator and storage with small disk footprint.
 * 
 */
public class CondensedAggregator implements Aggregator {

	/**
	 * These two classes share the main store with the node records. Classes 1 to 3 are written
	 * only to the temporary tuple store.
	 */
	private static final EntityClass ENTITY_KEY_INDEX = new EntityClass(100);
	private static final EntityClass ENTITY_LOG = new EntityClass(101);

	private static final EntityClass ENTITY_NODES = new EntityClass(1);
	private static final EntityClass ENTITY_DATA_CHECK = new EntityClass(2);
	private static final EntityClass ENTITY_OPTIMIZE = new EntityClass(3);

	// progress
	private static final double MIN_PROGRESS_OPTIMIZE = 0.1;
	private static final double MAX_PROGRESS_OPTIMIZE = 0.3;

	private static final double MIN_PROGRESS_AGGREGATE = 0.3;
	private static final double MAX_PROGRESS_AGGREGATE = 1.0;

	/**
	 * Node 0 is the root, and new ids start at 1.
	 */
	private int nextNodeID = 1;
	private int rootNode = 0;

	private Key[] facts;
	private int[] operators;
	private Dimension[] storedDimensions;
	private boolean[] rollups;
	private int granularity;

	private boolean optimize = true;
	private int unmappedKeys = 0;
	private int optimizedDataNodes = 0;
	private int maxTupleCheckSize = 32;

	private long buildStart;
	private long buildDuration;

	private OfflineCube cube;
	private boolean inMemory;

	private long nodeCount = 0;
	private long recordCount = 0;

	private long initialCount = 0;
	private long progress = 0;
	private long lastProgress = 0;

	private ControlledBTree db;
	private ControlledBTree tupleDB;
	private File tupleFile = null;

	public CondensedAggregator(OfflineCube cube, ControlledBTree db, Collection<Dimension> dimensions, Collection<Dimension> rollupsDimensions,
			List<Key> factList, Map<Key, Integer> operatorMap, int granularity, boolean optimizeInMemory) throws IOlapException {
		this.db = db;
		this.facts = factList.toArray(new Key[0]);
		// Granularity is at least 1, so a single id is never rolled up.
		this.granularity = Math.max(granularity, 1);
		nextNodeID = 1;
		nodeCount = 1;
		recordCount = 0;
		this.cube = cube;
		inMemory = optimizeInMemory;

		operators = new int[facts.length];
		for (int n = 0; n < operators.length; n++) {
			Integer operator = operatorMap.get(facts[n]);
			// A fact without a mapped operator gets -1. aggregateValues then sets it to null and
			// adds a log entry.
			if (operator == null) {
				// unknown aggregation function
				operator = -1;
			}
			operators[n] = operator;
		}

		// sort dimensions by size
		Set<Dimension> sortedDims = new TreeSet<Dimension>(new DimensionSizeComparator());
		sortedDims.addAll(dimensions);
		storedDimensions = sortedDims.toArray(new Dimension[0]);
		rollups = new boolean[storedDimensions.length];
		for (int n = 0; n < storedDimensions.length; n++) {
			rollups[n] = rollupsDimensions.contains(storedDimensions[n]);
		}
	}

	@Override
	public void storeValues(IOlapProcess process, Coordinate coordinate, Object[] values) throws IOlapException {
		// Only the first call opens the tuple store and sets buildStart. Later calls return at
		// once.
		initRebuild();
		process.setProgress(5);
		buildDuration = System.currentTimeMillis() - buildStart;

		if (coordinate == null) {
			return;
		}

		if (values == null) {
			return;
		}

		if (isEmpty(values)) {
			return;
		}

		try {
			// 1.) Find data node
			Cu c = Cu.alloc();

			// 1.1 check if exists
			process.checkInterrupt();
			c.clear().append(ENTITY_DATA_CHECK);
			for (Object v : values) {
				InfinityDBHelper.encodeValue(v, c);
			}
			int offset = c.length();

			int dataNode;
			// Value tuples that are exactly equal share one data node. The tuple store maps
			// ENTITY_DATA_CHECK plus the encoded values to the data node id stored after them.
			if (optimize && tupleDB.fastNext(c, offset)) {
				// 1.2 Found, use optimized data node
				dataNode = c.intAt(offset);
				optimizedDataNodes++;
			}
			else {
				// 1.3 Not found, create new data node
				dataNode = nextNodeID++;
				nodeCount++;
				if (optimize) {
					c.append(dataNode);
					tupleDB.fastInsert(c);
				}
				// A data node record is the node id followed by the encoded fact values. A
				// dimension node record is node id, key index and an int[] of sub-node ids.
				c.clear().append(dataNode);
				for (Object v : values) {
					InfinityDBHelper.encodeValue(v, c);
				}
				db.fastInsert(c);
				recordCount++;
			}

			// 2.) Insert indexes
			int node = rootNode;
			for (int n = 0; n < storedDimensions.length; n++) {
				// 2.1 Current key
				Key key = coordinate.get(storedDimensions[n]);
				int index = (int) key.getIndex();

				// 2.2 Try to search
				c.clear().append(node).append(index);
				offset = c.length();
				if (db.fastNext(c, offset)) {
					// 2.3 Found existing node
					int[] nodes = c.intsAt(offset);
					// Before aggregation, every input entry points to exactly one sub-node.
					if (nodes.length != 1) {
						throw new IOlapException("Invalid input node");
					}
					if (n == storedDimensions.length - 1) {
						// 2.4 In case of last dimension, aggregate existing data with new data
						int newDataNode = aggregateNodes(process, n + 1, new int[] { nodes[0], dataNode });

						// 2.5 Update target
						c.setLength(offset);
						c.append(new int[] { newDataNode });
						db.fastUpdate(c, offset);
					}
					else {
						// 2.6 New node already exists, continue searching nodes
						node = nodes[0];
					}
					continue;
				}

				// 2.7 Node not existing, create new node and mark key
				if (n == storedDimensions.length - 1) {
					// The last dimension points straight at the data node, so no extra node id is
					// used.
					node = dataNode;
				}
				else {
					node = nextNodeID++;
					nodeCount++;
				}
				c.append(new int[] { node });
				db.fastInsert(c);
				recordCount++;
				// Marking happens only when a new entry is created. Along an existing path, the
				// keys were marked when that path was first inserted.
				markDataForKey(n, key);
			}
		}
		catch (Throwable e) {
			Log.error(e);
			throw IOlapException.convert(e);
		}
	}

	/**
	 * Checks whether all values are null.
	 */
	private boolean isEmpty(Object[] values) {
		for (Object v : values) {
			if (v != null) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void aggregate(IOlapProcess process) throws IOlapException {
		try {
			initRebuild();

			// optimize input data
			if (optimizedDataNodes > 0) {
				try {
					// initialCount is the denominator of the progress ratio. progress counts the
					// nodes visited in the phase.
					this.initialCount = nodeCount;
					this.progress = 0;
					this.lastProgress = 0;
					Log.push(Log.debug("Optimizing input data"));
					optimize(process, rootNode, 0);
				}
				finally {
					Log.pop();
				}
			}

			// build aggregations
			this.initialCount = nodeCount;
			this.progress = 0;
			this.lastProgress = 0;

			try {
				Log.push(Log.debug("Aggregating input data"));
				addHierarchyForIndex(process, 0, 0);
			}
			finally {
				Log.pop();
			}
			process.setProgress(100);
		}
		catch (Throwable e) {
			Log.error(e);
			throw IOlapException.convert(e);
		}
		finally {
			buildDuration = System.currentTimeMillis() - buildStart;
			closeTupleDB();
		}
	}

	@Override
	public void cleanUp() {
		closeTupleDB();
	}

	/**
	 * Initialize build session
	 * 
	 * @throws IOlapException
	 */
	private void initRebuild() throws IOlapException {
		if (tupleDB != null) {
			return;
		}
		try {
			buildStart = System.currentTimeMillis();
			buildDuration = 0;

			if (inMemory) {
				tupleDB = ControlledBTree.createInMemory();
			}
			else {
				tupleFile = File.createTempFile("rolluptuples", ".db");
				tupleDB = ControlledBTree.create(tupleFile.getAbsolutePath());
			}

			tupleDB.setSuspenable(false);
			db.setSuspenable(false);

		}
		catch (IOException e) {
			throw IOlapException.convert(e);
		}
	}

	/**
	 * Close tuple database and delete temporary file.
	 */
	private void closeTupleDB() {
		// Close and delete errors are ignored. This runs after each aggregate and from cleanUp,
		// and a second call does nothing.
		try {
			if (tupleDB != null) {
				tupleDB.close();
				tupleDB = null;
			}
			if (tupleFile != null) {
				tupleFile.delete();
				tupleFile = null;
			}
		}
		catch (Throwable e) {
			// ignore
		}
	}

	/**
	 * Try to optimize input data, by replacing deep structures with tuple-entry.
	 * 
	 * @param node
	 * @param level
	 * @throws IOException
	 * @throws IOlapException
	 */
	private int optimize(IOlapProcess process, int node, int level) throws IOException, IOlapException {

		// only optimize dimension structures
		if (level == storedDimensions.length) {
			return node;
		}

		// 1.) Get sub nodes to check
		List<Integer> keys = new ArrayList<Integer>();
		List<int[]> nodes = new ArrayList<int[]>();
		Cu c = Cu.alloc().append(node);
		int offset = c.length();
		Iterator<Cu> iterator = db.iterator(c, offset);
		while (iterator.hasNext()) {
			Cu cursor = iterator.next();
			int key = cursor.intAt(offset);
			int[] subNodes = cursor.intsAt(cursor.skipInt(offset));
			keys.add(key);
			nodes.add(subNodes);
		}

		try {
			// 2.) Optimize sub nodes and update if changed
			for (int n = 0; n < keys.size(); n++) {
				int key = keys.get(n);
				int[] oldNodes = nodes.get(n);
				int[] newNodes = new int[oldNodes.length];
				for (int n2 = 0; n2 < oldNodes.length; n2++) {
					newNodes[n2] = optimize(process, oldNodes[n2], level + 1);
				}
				if (!Arrays.equals(oldNodes, newNodes)) {
					c.clear().append(node).append(key);
					offset = c.length();
					c.append(newNodes);
					db.fastUpdate(c, offset);
					nodes.set(n, newNodes);
				}
			}

			// 3.) Check node structure to optimize
			c.clear().append(ENTITY_OPTIMIZE);
			for (int n = 0; n < keys.size(); n++) {
				c.append(keys.get(n)).append(nodes.get(n));
				// max size reached
				if (c.length() > 1024) {
					return node;
				}
			}

			// The trailing ENTITY_OPTIMIZE closes the signature, so a node whose contents are a
			// prefix of another node's contents does not find that longer entry.
			c.append(ENTITY_OPTIMIZE);
			offset = c.length();

			// 4.) found optimizable node
			if (!tupleDB.fastNext(c, offset)) {
				// 4.1 Not found, keep node
				c.append(node);
				tupleDB.fastInsert(c);
				return node;
			}

			// 4.2 Found single-entry structure, optimize
			int otherNode = c.intAt(offset);
			c = Cu.alloc().append(node);
			offset = c.length();
			// This removes every record of the replaced node. Parents pick up the returned id
			// through the update in step 2.
			while (db.fastNext(c, offset)) {
				db.fastDelete(c);
				recordCount--;
			}
			nodeCount--;

			return otherNode;
		}
		finally {
			// UPDATE PROGRESS
			progress++;
			logProgress(process, "optimized", MIN_PROGRESS_OPTIMIZE, MAX_PROGRESS_OPTIMIZE);
		}
	}

	/**
	 * Recursively create indicies.
	 * 
	 * @param nodeID
	 * @param level
	 * @throws IOlapException
	 * @throws IOException
	 */
	private void addHierarchyForIndex(IOlapProcess process, int nodeID, int level) throws IOlapException,
			IOException {
		// check if leaf level
		if (level == storedDimensions.length) {
			return;
		}

		// 1.) Check if hierarchy already calculated
		Cu c = Cu.alloc().append(ENTITY_LOG).append(nodeID);
		// Nodes shared after optimizing or aggregating are reached more than once. ENTITY_LOG
		// entries in the tuple store record which nodes were already done.
		if (tupleDB.exists(c)) {
			return;
		}
		tupleDB.insert(c);

		List<Integer> allSubNodes = new ArrayList<Integer>();

		// 1.1. Gather all sub-nodes
		c.clear().append(nodeID);
		int offset = c.length();
		Iterator<Cu> subNodesIterator = db.iterator(c, offset);
		while (subNodesIterator.hasNext()) {
			Cu cursor = subNodesIterator.next();
			int[] subNodes = cursor.intsAt(cursor.skipInt(offset));
			for (int subNode : subNodes) {
				allSubNodes.add(subNode);
			}
		}

		// 1.2. Rebuild hierarchies using all sub-nodes
		for (int subNode : allSubNodes) {
			// Sub-levels are finished before this node, so rollups are built bottom-up.
			addHierarchyForIndex(process, subNode, level + 1);
		}

		// 1.3. Leave unchanged if not rollup dimension
		if (!rollups[level]) {
			return;
		}

		try {
			Dimension dimension = storedDimensions[level];
			Set<Integer> existingKeys = new HashSet<Integer>();
			Set<Integer> newKeys = new HashSet<Integer>();
			Map<Integer, List<Integer>> aggregates = new HashMap<Integer, List<Integer>>();

			// 2.) Retrieve existing sub-nodes as well as new keys
			c.clear().append(nodeID);
			offset = c.length();
			Iterator<Cu> iterator = db.iterator(c, offset);
			while (iterator.hasNext()) {
				Cu cursor = iterator.next();

				// 2.1. Retrieve existing
				int keyIndex = cursor.intAt(offset);
				existingKeys.add(keyIndex);

				int parent = 0;
				// Key index 0 has no parent lookup. Its sub-nodes are gathered under parent 0.
				if (keyIndex > 0) {
					// 2.2. Retrieve parent
					Key key = dimension.findKey(keyIndex);
					parent = (int) key.getParentIndex();

					// 2.3. Skip if parent already exists
					if (parent > 0 && existingKeys.contains(parent)) {
						continue;
					}

					// 2.4. Mark parent as new
					newKeys.add(parent);
				}

				// 2.5. Write sub-nodes to aggregate-values
				List<Integer> parentIds = aggregates.get(parent);
				if (parentIds == null) {
					parentIds = new ArrayList<Integer>();
					aggregates.put(parent, parentIds);
				}
				int[] ids = cursor.intsAt(cursor.skipInt(offset));
				for (int id : ids) {
					parentIds.add(id);
				}
			}

			// 3.) Loop until all dirty and new keys are rebuilt
			while (!newKeys.isEmpty()) {

				// 4.) Loop over dirty keys
				for (int key : newKeys) {
					List<Integer> subNodes = aggregates.get(key);
					// An existing entry is overwritten in place. A new one is inserted and
					// counted.
					boolean update = existingKeys.contains(key);
					List<Integer> newSubNodes = mergeNodes(process, level, nodeID, key, subNodes, update);
					aggregates.put(key, newSubNodes);
				}

				// 5.) loop over newKeys to add parents as dirty keys
				Set<Integer> newNewKeys = new HashSet<Integer>();
				for (int index : newKeys) {
					int parent = 0;
					if (index > 0) {
						Key key = dimension.findKey(index);
						parent = (int) key.getParentIndex();
						if (parent > 0 && existingKeys.contains(parent)) {
							// parent exists
							continue;
						}
						newNewKeys.add(parent);
					}

					// 5.2. Append current to parents sub-nodes
					List<Integer> parentIds = aggregates.get(parent);
					if (parentIds == null) {
						parentIds = new ArrayList<Integer>();
						aggregates.put(parent, parentIds);
					}
					List<Integer> ids = aggregates.get(index);
					// A parent collects the already merged ids of its child, not the raw
					// sub-nodes.
					parentIds.addAll(ids);
				}
				// 5. Switch new keys
				newKeys = newNewKeys;
			}
		}
		finally {
			// UPDATE PROGRESS
			progress++;
			logProgress(process, "aggregated", MIN_PROGRESS_AGGREGATE, MAX_PROGRESS_AGGREGATE);
		}
		// finished aggregation for this node
	}

	/**
	 * Merge nodes and create new aggregation nodes.
	 * 
	 * @param nodeID
	 * @param key
	 * @param toMerge
	 * @param update
	 * @return
	 * @throws IOException
	 * @throws IOlapException
	 */
	private List<Integer> mergeNodes(IOlapProcess process, int level, int nodeID, int key, List<Integer> toMerge,
			boolean update) throws IOException, IOlapException {

		// check if compressible
		int[] ids = createTupleID(toMerge);

		// More than granularity sub-nodes are combined into one aggregated node. Otherwise the id
		// list is stored as it is, and addValues combines it at query time. With granularity 1,
		// any list of two or more ids is rolled up.
		if (ids.length > granularity) {
			//
			// I) Do rollup here
			//
			// check tuple store
			int existingID = checkTuple(ids);
			// An identical set of ids that was already aggregated reuses that node instead of
			// building a new one.
			if (existingID >= 0) {
				// I.1) Found existing aggregate of tuples
				ids = new int[] { existingID };
			}
			else {
				// I.2) Did not find existing aggregate, do aggregation
				int id = aggregateNodes(process, level + 1, ids);
				// I.3) Store tuples
				setTuple(ids, id);
				// I.3) Write new node
				ids = new int[] { id };
			}
		}
		else {
			//
			// II) Not rolled up
			//
			// put every id to parent node
			//
		}

		Cu c = Cu.alloc().append(nodeID).append(key);
		int offset = c.length();
		c.append(ids);

		if (update) {
			db.fastUpdate(c, offset);
		}
		else {
			db.fastInsert(c);
			recordCount++;

			// UPDATE PROGRESS
			logProgress(process, "aggregated", MIN_PROGRESS_AGGREGATE, MAX_PROGRESS_AGGREGATE);

		}

		List<Integer> result = new ArrayList<Integer>();
		for (int id : ids) {
			result.add(id);
		}
		return result;
	}

	/**
	 * Aggregation detail-rows to aggreagte row.
	 * 
	 * @param level
	 * @param nodeIDs
	 * @return
	 * @throws IOException
	 * @throws IOlapException
	 */
	private int aggregateNodes(IOlapProcess process, int level, int[] nodeIDs) throws IOException, IOlapException {

		Cu c = Cu.alloc();
		int nodeID = nextNodeID++;
		nodeCount++;

		// if leaf collect all values and write to merged leaf
		if (level == storedDimensions.length) {
			// At the leaf level, the values of all given data nodes are folded into the first
			// record found.
			Object[] oldValues = null;
			for (int id : nodeIDs) {
				c.clear().append(id);
				int offset = c.length();
				if (db.fastNext(c, offset)) {
					Object[] values = new Object[facts.length];
					InfinityDBHelper.decodeValues(c, offset, values);
					if (oldValues == null) {
						oldValues = values;
					}
					else {
						aggregateValues(oldValues, values, operators);
					}
				}
			}
			c.clear().append(nodeID);
			for (Object v : oldValues) {
				InfinityDBHelper.encodeValue(v, c);
			}
			db.fastInsert(c);
			recordCount++;
			return nodeID;
		}

		// collect sub-nodes for each dimension key
		Map<Integer, List<Integer>> mergedKeys = new HashMap<>();
		// At dimension level, the sub-node lists of all given nodes are joined per key index. Then
		// each key is merged one level lower, recursively.
		for (int id : nodeIDs) {
			c.clear().append(id);
			int offset = c.length();
			Iterator<Cu> iterator = db.iterator(c, offset);
			while (iterator.hasNext()) {
				Cu cursor = iterator.next();
				int key = cursor.intAt(offset);
				int[] subNodes = cursor.intsAt(cursor.skipInt(offset));
				List<Integer> subIDs = mergedKeys.get(key);
				if (subIDs == null) {
					subIDs = new ArrayList<Integer>();
					mergedKeys.put(key, subIDs);
				}
				for (int subID : subNodes) {
					subIDs.add(subID);
				}
			}
		}

		// aggregate each key and insert node
		for (int key : mergedKeys.keySet()) {
			List<Integer> subNodes = mergedKeys.get(key);
			mergeNodes(process, level, nodeID, key, subNodes, false);
		}

		return nodeID;
	}

	/**
	 * Provide progress log message
	 * 
	 * @param process
	 * @param type
	 * @param phaseOffset
	 * @param phaseProgress
	 * @throws IOlapException
	 */
	private void logProgress(IOlapProcess process, String type, double phaseOffset, double phaseProgress)
			throws IOlapException {
		long now = System.currentTimeMillis();
		buildDuration = now - buildStart;
		// Output is throttled to once every 10 seconds, and interrupts are only checked when it
		// fires.
		if (now - lastProgress > 10000) {
			double p = (double) progress / (double) initialCount;

			// Progress is mapped into the phase range. For example, half of the aggregate phase
			// (0.3 to 1.0) gives 0.65, which is reported as 65.
			double p2 = phaseOffset + p * (phaseProgress - phaseOffset);
			process.setProgress((int) (p2 * 100));

			DecimalFormat format = new DecimalFormat("0.00%");
			String msg = format.format(p) + " " + type + " " + "( " + "processed: " + progress + " / " + initialCount
					+ " input-nodes, " + "store-size: " + nodeCount + " nodes, " + recordCount + " records )";
			Log.debug(msg);
			lastProgress = now;
			process.checkInterrupt();
		}
	}

	/**
	 * Associate node for tuple ID.
	 * 
	 * @param tupleID
	 * @param subNodeID
	 * @throws IOException
	 */
	private void setTuple(int[] tupleID, int subNodeID) throws IOException {
		// The tuple cache only holds tuples of up to maxTupleCheckSize ids. Larger ones are always
		// aggregated anew.
		if (tupleID.length > maxTupleCheckSize) {
			// no index from tuple to result-node for very huge rollups
			return;
		}
		Cu c = Cu.alloc().append(ENTITY_NODES).append(tupleID).append(subNodeID);
		tupleDB.fastInsert(c);
	}

	/**
	 * Check if node for tuple-ID exists.
	 * 
	 * @param tupleID
	 * @return
	 * @throws IOException
	 */
	private int checkTuple(int[] tupleID) throws IOException {
		if (tupleID.length > maxTupleCheckSize) {
			// no index from tuple to result-node for very huge rollups
			return -1;
		}
		Cu c = Cu.alloc().append(ENTITY_NODES).append(tupleID);
		int offset = c.length();
		if (!tupleDB.fastNext(c, offset)) {
			return -1;
		}
		return c.intAt(offset);
	}

	/**
	 * Create ID for tuple of node-IDs from sub-dimension aggregate row
	 * 
	 * @param toMerge
	 * @return
	 */
	private static int[] createTupleID(List<Integer> toMerge) {
		int size = toMerge.size();
		int[] array = new int[size];
		for (int n = size - 1; n >= 0; n--) {
			array[n] = toMerge.get(n);
		}
		// Sorting makes the same set of ids give the same tuple key in any order, e.g. [7, 3] and
		// [3, 7] both become [3, 7].
		Arrays.sort(array);
		return array;
	}

	/**
	 * Agregate values of target array with values of source array.
	 * 
	 * @param oldValues
	 * @param newValues
	 * @param operators
	 * @throws IOlapException
	 */
	private void aggregateValues(Object[] oldValues, Object[] newValues, int[] operators) throws IOlapException {
		for (int n = 0; n < newValues.length; ++n) {
			// treat nulls
			Object newValue = newValues[n];
			// A null on either side keeps the other value.
			if (newValue == null) {
				continue;
			}
			Object oldValue = oldValues[n];
			if (oldValue == null) {
				oldValues[n] = newValue;
				continue;
			}

			// check if not numeric
			if (!(newValue instanceof Number && oldValue instanceof Number)) {
				oldValues[n] = null;
				continue;
			}
			Number oldNumber = (Number) oldValue;
			Number newNumber = (Number) newValue;

			// aggregate
			switch (operators[n % facts.length]) {
			case -1:
				// unkown aggregation function
				addLogEntry("Missing aggregation for fact " + facts[n] + ", setting value to NULL");
				unmappedKeys++;
				newValue = null;
				break;
			case 1:
			case 5:
			case 6:
				newValue = oldNumber.doubleValue() + newNumber.doubleValue();
				break;
			case 2:
				newValue = Math.min(oldNumber.doubleValue(), newNumber.doubleValue());
				break;
			case 3:
				newValue = Math.max(oldNumber.doubleValue(), newNumber.doubleValue());
				break;
			case 4:
				if (oldNumber instanceof WeightedDouble) {
					WeightedDouble weightedDouble = (WeightedDouble) oldNumber;
					newValue = weightedDouble.buildAverage(newNumber.doubleValue());
				}
				else {
					// Two plain numbers start a weighted average of weight 2, e.g. 2 and 4 give
					// WeightedDouble(3.0, 2). Later values go through buildAverage.
					newValue = new WeightedDouble((oldNumber.doubleValue() + newNumber.doubleValue()) / 2.0, 2);
				}
				break;
			default:
				// unexpected exception
				throw new IOlapError("Unknown aggregate function used for fact " + facts[n]);
			}
			oldValues[n] = newValue;
		}
	}

	@Override
	public long getCount() {
		return recordCount;
	}

	@Override
	public int getValues(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		try {
			List<Integer> nodes = new ArrayList<Integer>();
			nodes.add(rootNode);
			return addValues(process, matrix, filter, filter.getCopy(), nodes, 0);
		}
		catch (IOlapError e) {
			throw e;
		}
		catch (Throwable e) {
			throw IOlapException.convert(e, "Error while loading values from offline-cube");
		}
	}

	/**
	 * Load values from offline-cube recursively.
	 * 
	 * @param matrix
	 * @param filter
	 * @param targetFilter
	 * @param nodes
	 * @param level
	 * @return
	 * @throws IOException
	 * @throws IOlapException
	 */
	private int addValues(IOlapProcess process, Matrix matrix, Filter filter, Filter targetFilter, List<Integer> nodes,
			int level) throws IOException, IOlapException {
		process.checkInterrupt();
		Cu c = Cu.alloc();
		if (level == storedDimensions.length) {
			// flatten node to value and append to matrix
			Object[] result = null;
			for (int node : nodes) {
				process.checkInterrupt();
				c.clear().append(node);
				int offset = c.length();
				if (db.next(c, offset)) {
					Object[] recordValues = new Object[facts.length];
					InfinityDBHelper.decodeValues(c, offset, recordValues);
					if (result == null) {
						result = recordValues;
						continue;
					}
					aggregateValues(result, recordValues, operators);
				}
			}
			int count = 0;
			for (int n = 0; n < facts.length; n++) {
				Key fact = facts[n];
				// The leaf value of each requested fact is written to every coordinate of the
				// target filter.
				if (filter.containsKey(fact)) {
					targetFilter.setKey(fact);
					for (Coordinate coordinate : targetFilter) {
						matrix.setValue(coordinate, result[n], cube);
						count++;
					}
				}
			}
			return count;
		}

		// add the values for every node-key
		List<Key> keys = new ArrayList<Key>(filter.getKeys(storedDimensions[level]));
		// Without filter keys, the dimension's root key is read, which gives its total.
		if (keys.isEmpty()) {
			keys.add(storedDimensions[level].getRootKey());
		}
		int count = 0;
		for (Key key : keys) {
			targetFilter.setKey(key);
			int keyIndex = (int) key.getIndex();
			List<Integer> newNodes = new ArrayList<>();
			for (int node : nodes) {
				// construct collection of sub nodes
				c.clear().append(node).append(keyIndex);
				int offset = c.length();
				// Ids are gathered for this key across all current nodes, so sibling lists that
				// were not rolled up are combined at the leaf.
				if (db.next(c, offset)) {
					for (int id : c.intsAt(offset)) {
						newNodes.add(id);
					}
				}
			}
			if (!newNodes.isEmpty()) {
				count += addValues(process, matrix, filter, targetFilter, newNodes, level + 1);
			}
		}
		return count;
	}

	public long validate(IOlapProcess process, Cu c1, int node, int level, ControlledBTree nodeDB, long max)
			throws IOException, IOlapException {
		process.checkInterrupt();
		long count = 0;

		// check if node already reached
		Cu c = Cu.alloc().append(node);
		// nodeDB works as a visited set, so each shared node is counted once.
		if (nodeDB.fastExists(c)) {
			return count;
		}
		nodeDB.fastInsert(c);
		int offset = c.len;

		if (level == storedDimensions.length) {
			// leaf node
			if (!db.fastNext(c, offset)) {
				throw new IOException("Missing node " + node);
			}
			Object[] recordValues = new Object[facts.length];
			InfinityDBHelper.decodeValues(c, offset, recordValues);
			return count + 1;
		}
		else {
			// dimension node
			boolean anyNode = false;
			while (db.fastNext(c, offset)) {
				// In fast mode, checking stops after about 100000 counted entries.
				if (count >= max) {
					return count;
				}
				anyNode = true;
				int index = c.intAt(offset);
				int subOffset = c.skipInt(offset);
				if (index < 0) {
					throw new IOException("Invalid key index in node " + node);
				}
				for (int subNode : c.intsAt(subOffset)) {
					count += validate(process, null, subNode, level + 1, nodeDB, max);
				}
				count++;
			}
			if (!anyNode) {
				throw new IOException("Missing node " + node);
			}
			return count;
		}
	}

	@Override
	public boolean hasDataForKey(Key key) throws IOlapException {
		try {
			// find dimension index
			Dimension dim = key.getDimension();
			int index = -1;
			for (int n = 0; n < storedDimensions.length; n++) {
				// Dimensions are matched by identity, not by equals.
				if (storedDimensions[n] == dim) {
					index = n;
					break;
				}
			}
			if (index == -1) {
				return false;
			}

			// try fast lookup
			Cu c = Cu.alloc().append(ENTITY_KEY_INDEX).append(index).append(key.getIndex());
			return db.fastExists(c);
		}
		catch (IOException e) {
			throw new IOlapException(e);
		}
	}

	/**
	 * Mark datanodes to belong to given key. Includes recursive mark for rollups
	 * 
	 * @param dimensionIndex
	 * @param key
	 * @throws IOlapException
	 */
	private void markDataForKey(int dimensionIndex, Key key) throws IOlapException {
		if (key == null) {
			return;
		}
		try {
			// try fast insert
			Cu c = Cu.alloc().append(ENTITY_KEY_INDEX).append(dimensionIndex).append(key.getIndex());
			if (db.fastExists(c)) {
				//
				// success, already marked
				//
				return;
			}

			// not marked, insert and mark parent if rollup
			db.fastInsert(c);
			// In rollup dimensions, ancestors are marked too, so hasDataForKey also finds parent
			// keys. Recursion stops at a key that is already marked or at a null parent.
			if (rollups[dimensionIndex]) {
				// !! recursive !!
				markDataForKey(dimensionIndex, key.getParent());
			}
		}
		catch (IOException e) {
			throw new IOlapException(e);
		}
	}

	@Override
	public void validate(IOlapProcess process, boolean fast) throws IOException {
		long start = System.currentTimeMillis();
		long count = 0;
		try {
			Log.push(Log.debug("Validating store"));

			Log.push(Log.debug("Validating nodes" + (fast ? " (fast mode)" : "")));
			try {
				File tmpFile = File.createTempFile("nodes", ".db");
				/*
				 * check all nodes
				 */
				ControlledBTree nodesDB = ControlledBTree.createWithLargeBuffer(tmpFile.getPath());
				try {
					Cu c = Cu.alloc();
					long max = fast ? 100000 : Long.MAX_VALUE;
					count = validate(process, c, rootNode, 0, nodesDB, max);
				}
				finally {
					// close node-db and remove temp-file
					if (nodesDB != null) {
						nodesDB.close();
					}
					if (tmpFile != null) {
						tmpFile.delete();
					}
				}
			}
			finally {
				Log.pop();
			}

			//
			// ok, validation finished
			//
		}
		catch (Throwable e) {
			Log.error(e);
			throw new IOException("Invalid store: " + e.getMessage(), e);
		}
		finally {
			long duration = System.currentTimeMillis() - start;
			Log.debug("Store validated ( " + count + " nodes / " + (duration / 1000.0) + "s )");
			Log.pop();
		}
	}

	@Override
	public void addUnmappedKeys(int count) {
		unmappedKeys += count;
	}

	@Override
	public int getUnmappedKeys() {
		return unmappedKeys;
	}

	@Override
	public long getBuildDuration() {
		return buildDuration;
	}

	@Override
	public Dimension[] getDimensions() {
		return storedDimensions;
	}

	/**
	 * Add local aggregator log entry
	 * 
	 * @param message
	 */
	@Override
	public void addLogEntry(String message) {
		try {
			if (message == null) {
				return;
			}
			// Messages are cut to 1024 characters. Identical messages are stored once.
			if (message.length() > 1024) {
				message = message.substring(0, 1024);
			}
			Cu c = Cu.alloc();
			c.append(ENTITY_LOG);
			c.append(message);
			if (!db.exists(c)) {
				db.fastInsert(c);
			}
		}
		catch (IOException e) {
			Log.error(e);
		}
	}

	/**
	 * Returns local log entries.
	 * 
	 * @return
	 */
	@Override
	public String[] getLogEntries() {
		try {
			List<String> log = new ArrayList<String>();
			Cu c = Cu.alloc();
			c.append(ENTITY_LOG);
			int offset = c.length();
			while (db.next(c, offset)) {
				String message = c.stringAt(offset);
				log.add(message);
			}
			return log.toArray(new String[0]);
		}
		catch (Throwable e) {
			// Any read error returns null instead of an empty array.
			return null;
		}
	}
}
