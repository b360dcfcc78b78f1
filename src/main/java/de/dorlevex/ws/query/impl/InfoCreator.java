/*
 * Converts server-side model objects (models, dimensions, keys, cubes, caches, function signatures
 * and table columns) into the plain ws.data objects that the service workers return.
 * createModelInfo is the entry point. It sets the access flags and a state, and it fills facts,
 * dimensions, cubes and caches through the private add methods only when a model is obtained and
 * the model is neither building nor in error. Each add method writes exactly one array field of
 * the ModelInfo. createDimensionInfo and the column helpers are also called directly by other
 * workers in this package.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.config.ModelFactory;
import de.dorlevex.server.config.ModelName;
import de.dorlevex.server.expression.ExpressionTypeMapper;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.key.FamilyFunction;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Attribute;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Level;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.cache.FileCache;
import de.dorlevex.server.model.cube.offline.OfflineCube;
import de.dorlevex.server.model.cube.sql.SqlCube;
import de.dorlevex.server.model.dimension.FactHelper;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.sql.repository.Table;
import de.dorlevex.ws.ServiceWorker;
import de.dorlevex.ws.data.AttributeInfo;
import de.dorlevex.ws.data.CacheInfo;
import de.dorlevex.ws.data.ColumnInfo;
import de.dorlevex.ws.data.CubeInfo;
import de.dorlevex.ws.data.DimensionInfo;
import de.dorlevex.ws.data.FunctionInfo;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.data.LevelInfo;
import de.dorlevex.ws.data.ModelInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class InfoCreator {

	/**
	 * Orders attribute infos by upper-cased name. Because it is the TreeSet comparator in
	 * createDimensionInfo, two attributes whose names differ only in case count as equal, and only
	 * the first one added is kept. A null name would throw here, which is why createDimensionInfo
	 * skips unnamed attributes.
	 */
	private static class AttributeComparator implements Comparator<AttributeInfo> {
		@Override
		public int compare(AttributeInfo o1, AttributeInfo o2) {
			return o1.name.toUpperCase().compareTo(o2.name.toUpperCase());
		}
		
	}
	
	/**
	 * Orders dimensions by caption, ignoring case. IOlapException is wrapped because compare cannot
	 * throw checked exceptions.
	 */
	private static class DimensionComparator implements Comparator<Dimension> {
		@Override
		public int compare(Dimension o1, Dimension o2) {
			try {
				return o1.getCaption().toUpperCase().compareTo(o2.getCaption().toUpperCase());
			} catch (IOlapException e) {
				throw new RuntimeException(e);
			}
		}
		
	}
	
	/**
	 * Builds a status snapshot of one model. The config resource is the normalized name plus
	 * ".config", and both access checks refer to that resource. The state stays STATE_UNDEFINED
	 * when no model can be fetched. Any Throwable not handled inside is rethrown wrapped in a
	 * plain Exception.
	 */
	public static ModelInfo createModelInfo(IOlapProcess serverProcess, String modelName, ServiceWorker serviceWorker, boolean synchronizeFacts) throws Exception {
		modelName = ModelName.normalizeModelName(modelName);
		ModelInfo modelInfo = new ModelInfo();
		modelInfo.name = modelName;
		modelInfo.config = modelInfo.name + ".config";
		modelInfo.state = ModelInfo.STATE_UNDEFINED;
		// The access flags are computed before any state lookup, so they are reported even for a
		// model that is building or broken.
		modelInfo.canExecute = serviceWorker.checkAccess(serverProcess.getSession(), "execute", modelInfo.config);
		modelInfo.canAdmin = serviceWorker.checkAccess(serverProcess.getSession(), "admin", modelInfo.config);
		try {
			ModelManager modelManager = Engine.getModelManager();
			// The checks run in priority order: building wins over a stored last error, and a last
			// error wins over a loaded model. For example, a model whose previous build failed but
			// which is rebuilding reports STATE_BUILD.
			if (modelManager.isBuilding(modelInfo.name)) {
				modelInfo.state = ModelInfo.STATE_BUILD;
				modelInfo.progress = ModelFactory.getProgress(modelInfo.name);
			} else if (ModelFactory.getLastError(modelInfo.name) != null) {
				modelInfo.state = ModelInfo.STATE_ERROR;
				modelInfo.lastMessage = ModelFactory.getLastError(modelInfo.name);
			} else {
				Model model = null;
				// Failures from getModel are swallowed. The state then stays undefined, and the
				// facts, dimension, cube and cache arrays keep their ModelInfo defaults.
				try {
					model = modelManager.getModel(modelInfo.name);
				} catch (Throwable e) {
					// Nothing
				}
				if (model != null) {
					try {
						// With synchronizeFacts set, the model is reloaded through loadModel with
						// the calling process, and that instance replaces the one from getModel
						// before anything is read.
						if (synchronizeFacts) {
							model = modelManager.loadModel(serverProcess, modelInfo.name);
						}
						modelInfo.state = model.getState();
						modelInfo.lastMessage = model.getStateMessage();
						modelInfo.readLocks = model.countReadLocks();
						modelInfo.writeLocks = model.countWriteLocks();
						// Each add call fills its own field. A throw in any of them skips the
						// remaining calls and leaves those fields unset. The catch below then
						// overwrites the state with STATE_ERROR and the exception message.
						addFacts(model, modelInfo);
						addDimensionInfos(model, modelInfo);
						addCubeInfos(model, modelInfo);
						addCacheInfos(model, modelInfo);
					} catch (Throwable e) {
						Log.error(e);
						modelInfo.state = ModelInfo.STATE_ERROR;
						modelInfo.lastMessage = e.getMessage();
					}
				}
			}
			return modelInfo;
		} catch (Throwable e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Copies the dimension's properties, then three groups. The first is a root KeyInfo fixed at
	 * level 0 with no parent. The second is the named attributes, sorted case-insensitively. The
	 * third is one LevelInfo per level, in getLevels order. Any IOlapException from a getter
	 * propagates to the caller.
	 */
	public static DimensionInfo createDimensionInfo(Dimension dimension) throws IOlapException {
		DimensionInfo dimensionInfo = new DimensionInfo();
		dimensionInfo.name = dimension.getName();
		dimensionInfo.caption = dimension.getCaption();
		dimensionInfo.building = dimension.isSynchronizing();
		dimensionInfo.keyCount = dimension.countRegisterdKeys();
		dimensionInfo.lastRebuild = dimension.getLastRebuild();
		dimensionInfo.visible = dimension.isVisible();
		dimensionInfo.factDimension = dimension.isFactDimension();
		// Root key
		Key rootKey = dimension.getRootKey();
		KeyInfo rootKeyInfo = new KeyInfo();
		rootKeyInfo.dimension = dimension.getName();
		rootKeyInfo.id = rootKey.getId();
		rootKeyInfo.defaultText = rootKey.getCaption();
		rootKeyInfo.parentid = null;
		rootKeyInfo.level = 0;
		rootKeyInfo.visible = rootKey.isVisible();
		dimensionInfo.rootKey = rootKeyInfo;
		
		Set<AttributeInfo> attributes = new TreeSet<AttributeInfo>(new AttributeComparator());
		for (Attribute attribute : dimension.getAttributes()) {
			if (attribute.getName() != null) {
				AttributeInfo attributeInfo = new AttributeInfo();
				attributeInfo.name = attribute.getName();
				attributeInfo.dimension = dimension.getName();
				attributeInfo.unique = attribute.isUnique();
				attributeInfo.visible = attribute.isVisible();
				ExpressionType type = attribute.getType();
				// The model's ExpressionType is reported as the value ExpressionTypeMapper.get
				// returns, the same mapping that addFacts uses for factTypes.
				attributeInfo.type = ExpressionTypeMapper.get(type);
				Dimension targetDimension = attribute.getTargetDimension();
				if (targetDimension != null) {
					attributeInfo.targetDimension = targetDimension.getName();
				}
				attributes.add(attributeInfo);
			}
		}
		dimensionInfo.attributes = attributes.toArray(new AttributeInfo[0]);
		// Levels
		dimension.getDepth();
		List<LevelInfo> levels = new ArrayList<LevelInfo>();
		for (Level level : dimension.getLevels()) {
			LevelInfo levelInfo = new LevelInfo();
			levels.add(levelInfo);
			levelInfo.level = level.getDepth();
			levelInfo.dimension = dimension.getName();
			levelInfo.name = level.getName();
			levelInfo.caption = level.getCaption();
			levelInfo.visible = level.isVisible();
		}
		dimensionInfo.levels = levels.toArray(new LevelInfo[0]);
		return dimensionInfo;
	}
	
	/**
	 * Walks the fact dimension from its root with FamilyIterator and collects a KeyInfo and a fact
	 * type for each non-root key. factTypes runs parallel to facts, so factTypes[n] is the mapped
	 * type of facts[n]. For example, keys A and B give facts [A, B] and factTypes [map(typeA),
	 * map(typeB)]. The types are stored by id, so keys sharing an id would both get the type
	 * stored last.
	 */
	private static void addFacts(Model model, ModelInfo modelInfo) throws IOlapException {
		Key root = model.getFactDimension().getRootKey();
		Iterator<Key> i = new FamilyFunction.FamilyIterator(root);
		List<KeyInfo> facts = new ArrayList<KeyInfo>();
		Map<String, ExpressionType> types = new HashMap<String, ExpressionType>();
		while (i.hasNext()) {
			Key key = i.next();
			if (!key.isRoot()) {
				facts.add(createKeyInfo(key));
				ExpressionType type = FactHelper.getFactType(key);
				types.put(key.getId(), type);
			}
		}
		KeyInfo[] result = facts.toArray(new KeyInfo[0]);
		modelInfo.facts = result;
		modelInfo.factTypes = new int[result.length];
		for (int n=0; n<result.length; n++) {
			ExpressionType type = types.get(result[n].id);
			modelInfo.factTypes[n] = ExpressionTypeMapper.get(type);
		}
	}
	
	/**
	 * Copies one key. parentid is left null for a key without a parent, and level is taken from
	 * the key itself.
	 */
	private static KeyInfo createKeyInfo(Key key) throws IOlapException {
		KeyInfo keyInfo = new KeyInfo();
		keyInfo.dimension = key.getDimension().getName();
		keyInfo.id = key.getId();
		keyInfo.defaultText = key.getCaption();
		keyInfo.level = key.getLevel();
		keyInfo.visible = key.isVisible();
		if (key.getParent() != null) {
			keyInfo.parentid = key.getParent().getId();
		}
		return keyInfo;
	}
	
	/**
	 * Lists the fact dimension first, then the other dimensions sorted by caption. The fact
	 * dimension and the line dimension are skipped in the loop, so the fact dimension appears once
	 * and the line dimension not at all. A dimension that fails to convert is printed to stderr
	 * and left out rather than aborting the list.
	 */
	private static void addDimensionInfos(Model model, ModelInfo modelInfo) throws IOlapException {
		List<DimensionInfo> dimensionInfos = new ArrayList<DimensionInfo>();
		// Add fact dimension
		try {
			DimensionInfo factInfo = createDimensionInfo(model.getFactDimension());
			dimensionInfos.add(factInfo);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Read other dimensions
		List<Dimension> sortedDimensions = new ArrayList<Dimension>(model.getDimensions());
		// The sort runs outside any try block. A RuntimeException from DimensionComparator
		// therefore reaches createModelInfo, which reports STATE_ERROR.
		Collections.sort(sortedDimensions, new DimensionComparator());
		for (Dimension dimension : sortedDimensions) {
			if (!dimension.isFactDimension() && dimension != model.getLineDimension()) {
				try {
					DimensionInfo dimensionInfo = createDimensionInfo(dimension);
					dimensionInfos.add(dimensionInfo);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		modelInfo.dimensionInfos = dimensionInfos.toArray(new DimensionInfo[0]);
	}
	
	/**
	 * Only cubes that are FileCache instances are reported. size comes from countEntries and
	 * lastCheck from the last synchronization.
	 */
	private static void addCacheInfos(Model model, ModelInfo modelInfo) throws IOlapException {
		List<CacheInfo> cacheInfos = new ArrayList<CacheInfo>();
		for (Cube cube : model.getCubes()) {
			if (cube instanceof FileCache) {
				FileCache fileCache = (FileCache) cube;
				CacheInfo cacheInfo = new CacheInfo();
				cacheInfos.add(cacheInfo);
				cacheInfo.name = fileCache.getName();
				cacheInfo.size = fileCache.countEntries();
				cacheInfo.lastCheck = fileCache.getLastSynchronize();
			}
		}
		modelInfo.cacheInfos = cacheInfos.toArray(new CacheInfo[0]);
	}
	
	/**
	 * Every cube gets its dimensions converted, but only SqlCube ("Adhoc") and OfflineCube
	 * ("Store") instances are added to cubeInfos. A cube of any other class is built and then
	 * discarded.
	 */
	private static void addCubeInfos(Model model, ModelInfo modelInfo) throws IOlapException {
		List<CubeInfo> cubeInfos = new ArrayList<CubeInfo>();
		for (Cube cube : model.getCubes()) {
			CubeInfo cubeInfo = new CubeInfo();
			cubeInfo.name = cube.getName();
			cubeInfo.visible = cube.isVisible();
			// Write cube-dimensions
			try {
				List<DimensionInfo> list = new ArrayList<DimensionInfo>();
				for (Dimension dimension : cube.getDimensions()) {
					list.add(createDimensionInfo(dimension));
				}
				cubeInfo.dimensions = list.toArray(new DimensionInfo[0]);
			} catch (NotImplementedException e) {
				cubeInfo.dimensions = new DimensionInfo[0];
			}
			if (cube instanceof SqlCube) {
				cubeInfo.type = "Adhoc";
				cubeInfos.add(cubeInfo);
			} else if (cube instanceof OfflineCube) {
				OfflineCube offlineCube = (OfflineCube) cube;
				cubeInfo.type = "Store";
				cubeInfo.cronPattern = offlineCube.getCronPattern();
				cubeInfo.offlineAvailable = offlineCube.isAvailable();
				cubeInfo.building = offlineCube.isBuilding();
				cubeInfo.lastRebuild = offlineCube.getLastRebuild();
				cubeInfo.progress = offlineCube.getProgress();
				cubeInfo.lastErrorMessage = offlineCube.getLastErrorMessage();
				// These reads can throw IOException. The exception message then replaces the
				// message taken from getLastErrorMessage, and the fields after the failing call
				// keep their defaults.
				try {
					cubeInfo.size = offlineCube.countEntries();
					cubeInfo.lastBuildDuration = offlineCube.getLastBuildDuration();
					cubeInfo.unmappedKeys = offlineCube.getUnmappedKeyCount();
				} catch (IOException e) {
					cubeInfo.lastErrorMessage = e.getMessage();
				}
				cubeInfos.add(cubeInfo);
			}
		}
		modelInfo.cubeInfos = cubeInfos.toArray(new CubeInfo[0]);
	}

	/**
	 * Parameter names are generated by position: a signature with two parameter types yields
	 * ["p1", "p2"]. The array length comes from getParameterTypes, and each element's type name
	 * comes from getParameterType(i).
	 */
	public static FunctionInfo createFunctionInfo(Signature signature) {
		FunctionInfo functionInfo = new FunctionInfo();
		functionInfo.group = signature.getGroup();
		functionInfo.name = signature.getName();
		functionInfo.description = signature.getDescription();
		functionInfo.notation = signature.getNotation();
		functionInfo.returnType = signature.getReturnType().getName();
		int n = signature.getParameterTypes().length;
		functionInfo.parameterNames = new String[n];
		functionInfo.parameterTypes = new String[n];
		for (int i=0; i<n; i++) {
			functionInfo.parameterNames[i] = "p" + (i+1);
			functionInfo.parameterTypes[i] = signature.getParameterType(i).getName();
		}
		return functionInfo;
	}
	
	/**
	 * The returned list keeps the set's iteration order; for the TreeSet in ListColumnsImpl, that
	 * is the columns' natural order.
	 */
	public static List<ColumnInfo> createColumnInfos(Set<Table.Column> columns) {
		List<ColumnInfo> result = new ArrayList<ColumnInfo>();
		for (Table.Column column : columns) {
			result.add(createColumnInfo(column));
		}
		return result;
	}
	
	/**
	 * Index n of the result always corresponds to columns[n].
	 */
	public static ColumnInfo[] createColumnInfos(Table.Column[] columns) {
		ColumnInfo[] result = new ColumnInfo[columns.length];
		for (int n=0; n<columns.length; n++) {
			result[n] = createColumnInfo(columns[n]);
		}
		return result;
	}
	
	/**
	 * expression is set only for columns that have an SqlExpression; otherwise it stays at its
	 * default.
	 */
	public static ColumnInfo createColumnInfo(Table.Column column) {
		ColumnInfo info = new ColumnInfo();
		info.table = column.getTable().getName();
		info.schema = column.getTable().getSchema();
		info.name = column.getName();
		info.type = column.getType().toString();
		info.virtual = column.isVirtual();
		SqlExpression e = column.getExpression();
		if (e != null) {
			info.expression = e.toString();
		}
		return info;
	}
}
