/*
 * Builds a model from a parsed configuration by running fixed phases in order: databases, included
 * models, dimensions, grants, file caches, cubes and formulas, then validating the model and
 * bringing it online. Each phase walks the configuration content for its element type and reports
 * progress to the running process. Static synchronized maps, shared by every factory instance and
 * keyed by the normalized model name, hold the build process, the last error with its lock time,
 * and the configuration timestamp. Other code can read progress or errors, or stop a build,
 * through these maps while createModel runs on another thread.
 */
package de.dorlevex.server.config;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.datasource.sql.DatabaseFactory;
import de.dorlevex.server.keyloader.constant.ConstKeyLoaderFactory;
import de.dorlevex.server.keyloader.expression.ExpressionKeyLoaderFactory;
import de.dorlevex.server.keyloader.number.NumberKeyLoaderFactory;
import de.dorlevex.server.keyloader.sql.SqlKeyLoaderFactory;
import de.dorlevex.server.keyloader.time.TimeKeyLoaderFactory;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Attribute;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.ElementFactory;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Formula;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.MutableModel;
import de.dorlevex.server.model.cube.cache.Cache;
import de.dorlevex.server.model.cube.cache.FileCacheFactory;
import de.dorlevex.server.model.cube.offline.OfflineCube;
import de.dorlevex.server.model.cube.sql.SqlCube;
import de.dorlevex.server.model.cube.sql.SqlCubeFactory;
import de.dorlevex.server.model.dimension.adhoc.AdhocDimensionFactory;
import de.dorlevex.server.model.dimension.direct.sql.SqlDimensionFactory;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.model.formula.FormulaFactory;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ProcessExecutor;
import de.dorlevex.sql.database.Database;
import de.dorlevex.util.StringHelper;
import de.dorlevex.xml.data.config.ConfigurationType;
import de.dorlevex.xml.data.config.ConfigurationTypeContent;
import de.dorlevex.xml.data.config.DatabaseType;
import de.dorlevex.xml.data.config.DimensionType;
import de.dorlevex.xml.data.config.DimensionTypeContent;
import de.dorlevex.xml.data.config.ExpressionkeyloaderType;
import de.dorlevex.xml.data.config.FilecacheType;
import de.dorlevex.xml.data.config.FormulaType;
import de.dorlevex.xml.data.config.GrantType;
import de.dorlevex.xml.data.config.IncludeType;
import de.dorlevex.xml.data.config.KeyType;
import de.dorlevex.xml.data.config.NumberkeyloaderType;
import de.dorlevex.xml.data.config.SqlfactmapType;
import de.dorlevex.xml.data.config.SqlkeyloaderType;
import de.dorlevex.xml.data.config.StoreType;
import de.dorlevex.xml.data.config.TimekeyloaderType;
import de.dorlevex.xml.util.XMLHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelFactory extends ProcessExecutor implements Serializable {
  public static final long serialVersionUID = 1L;

  /**
   * Holds the process of each model build in progress, so getProgress and stopBuild can reach it
   * from other threads; entries exist only while createModel runs.
   */
  private static Map<String, IOlapProcess> buildProcesses = Collections.synchronizedMap(new HashMap<String, IOlapProcess>());
  /**
   * Last failure message per model; removed by clearLastError at the start of each build or by
   * setLastError with a null message.
   */
  private static Map<String, String> _errors = Collections
      .synchronizedMap(new HashMap<String, String>());
  /**
   * Per model, the time in milliseconds until which the last error applies, set to the failure
   * time plus the configured error timeout.
   */
  private static Map<String, Long> _errorTimestamps = Collections
      .synchronizedMap(new HashMap<String, Long>());
  /**
   * Configuration timestamp passed to the most recent build attempt, recorded before any phase
   * runs, so it is kept even when the build fails.
   */
  private static Map<String, Long> _configFileTimestamps = Collections
      .synchronizedMap(new HashMap<String, Long>());

  protected ModelFactory(IOlapProcess process) {
    super(process);
  }

  /**
   * Returns an online, committed model or throws; on failure the partly built model is closed and
   * set to the error state, and the message is stored for getLastError. The process deadline is
   * replaced by the load timeout for the build and restored afterwards.
   */
  protected Model createModel(String modelName,
      ConfigurationType configuration,
      long configurationTimestamp) throws IOlapException, InterruptedException {
    // Remaining time on the caller's deadline, kept so the finally block can give it back after
    // the build replaces it with the load timeout.
    long origTimeout = getProcess().getTimeoutTimestamp() - System.currentTimeMillis();
    String license = configuration.getLicenseCode();
    // A configured license code must be present in the engine's pool; this check runs before
    // anything is registered or logged, so a failure here leaves no build entry behind.
    if (license != null && !Engine.getLicensePool().hasLicense(license)) {
      throw new IOlapError("Missing mandatory license for model " + modelName);
    }
    MutableModel model = null;
    Log.push(Log.info("Creating model '" + modelName + "'"));
    // Keyed by the normalized name, which is the same key stopBuild and getProgress look up.
    buildProcesses.put(ModelName.normalizeModelName(modelName), getProcess());
    try {
      // A new attempt drops the previous error and its lock, so getLastError reports only failures
      // of this build.
      clearLastError(modelName);
      setConfigFileTimestamp(modelName, configurationTimestamp);
      // Configured timeouts are in seconds and are turned into milliseconds; for example a load
      // timeout of 300 gives a deadline 300000 ms from now.
      long loadTimeout = configuration.getLoadTimeout() * 1000;
      getProcess().setTimeoutTimestamp(System.currentTimeMillis() + loadTimeout);
      long queryTimeout = configuration.getQueryTimeout() * 1000;
      long idleTimeout = configuration.getIdleTimeout() * 1000;
      long errorTimeout = configuration.getErrorTimeout() * 1000;
      int maxResultSize = configuration.getMaxResultSize();
      int maxSelectorSize = configuration.getMaxSelectorSize();
      java.lang.Runnable preprocessor = null;
      // A failing preprocessor, whether its class is missing, cannot be instantiated or throws
      // while running, is only logged and the build goes on with the preprocessor it had reached.
      try {
        String preprocessorClassName = configuration.getPreprocessor();
        if (preprocessorClassName != null) {
          Log.debug("Creating preprocessor");
          Class<?> preprocessorClass = Class.forName(preprocessorClassName);
          preprocessor = (Runnable) preprocessorClass.newInstance();
          preprocessor.run();
        }
      } catch (Throwable e) {
        Log.error(e);
      }
      long start = System.currentTimeMillis();
      model = ElementFactory.createModel(modelName,
          loadTimeout,
          configuration.isBuildOfflineStores(),
          queryTimeout,
          idleTimeout,
          errorTimeout,
          maxResultSize,
          maxSelectorSize,
          preprocessor,
          configuration.isUseFastToDoLists(),
          configuration.isUseFastCalculation());
      model.setBuildThread(Thread.currentThread(), getProcess());
      // Progress is measured against the total number of configuration elements; each phase adds
      // one for every element it visits and passes the running count on to the next phase.
      int steps = configuration.getContent().size();
      int step = 0;
      step = createDatasources(modelName, configuration, model, steps, step);
      step = includeModels(modelName, configuration, model, steps, step);
      step = createDimensions(modelName, configuration, model, steps, step);
      // Dimensions must be committed and the root coordinate computed before grants are parsed,
      // because grant expressions are parsed against the committed dimensions.
      model.commit(getProcess());
      model.getRootCoordinate(true);
      // The step count has to be passed in this order; the cube phase advances it for every
      // configuration element, not just fact maps.
      step = parseGrants(modelName, configuration, model, steps, step);
      step = createCaches(modelName, configuration, model, steps, step);
      step = createCubes(modelName, configuration, model, steps, step);
      createFormulas(modelName, configuration, model, steps, step);
      model.validate();
      model.setState(Model.STATE_ONLINE, null, null);
      // The root coordinate is requested again once caches, cubes and formulas are present.
      model.getRootCoordinate(true);
      // The global filter is parsed only after the model is online and must be a key expression; a
      // wrong type fails the whole build through the catch below.
      Expression basicFilterExpression = model.parseExpression(getProcess(),
          configuration.getGlobalFilter(),
          Expression.TYPE_KEY,
          "Expression of type 'KEY' expected for a basic filter expression");
      model.setBasicFilterExpression(basicFilterExpression);

      model.commit(getProcess());
      long duration = System.currentTimeMillis() - start;
      Log.info("Model created (" + modelName + " / " + (((double) duration) / 1000) + "s )");
      return model;
    } catch (Throwable e) {
      // The model is closed before its state is set to error, so the stored state carries the
      // failure message and cause.
      if (model != null) {
        model.close(getProcess());
        model.setState(Model.STATE_ERROR, e.getMessage(), e);
      }
      // Exceptions without a message are stored by their toString, so the stored error is never
      // null and clears no entry; the error timeout in seconds becomes the lock duration in
      // milliseconds.
      setLastError(modelName, e.getMessage() != null ? e.getMessage() : e.toString(), configuration.getErrorTimeout() * 1000);
      throw IOlapException.convert(e);
    } finally {
      Log.pop();
      // Restores the caller's deadline relative to now; for example 30 s remaining before the
      // build gives a deadline 30 s after the build ends.
      getProcess().setTimeoutTimestamp(System.currentTimeMillis() + origTimeout);
      // Unregistering here means getProgress returns 0 and stopBuild does nothing once the build
      // has ended, whatever the outcome.
      buildProcesses.remove(ModelName.normalizeModelName(modelName));
      if (model != null) {
        model.setBuildThread(null, null);
      }
    }
  }

  /**
   * Second pass over the dimension elements, run after the first commit; looks each dimension up
   * by its configured name and attaches its grants.
   */
  private int parseGrants(String modelName,
      ConfigurationType configuration,
      Model model,
      int steps,
      int step) throws IOlapException {
    for (DimensionType dimensionConfig : XMLHelper.filterContent(configuration.getContent(),
        DimensionType.class)) {
      Dimension dimension = model.getDimension(dimensionConfig.getName());
      parseGrants(model, dimensionConfig, dimension);
      step++;
      setProgress(modelName, steps, step);
      checkInterrupt();
    }
    return step;
  }

  /**
   * Each include element loads another model through the model manager and imports it into the
   * model being built.
   */
  private int includeModels(String modelName,
      ConfigurationType configuration,
      Model model,
      int steps,
      int step) throws IOlapException {
    for (IncludeType includeConfig : XMLHelper.filterContent(configuration.getContent(),
        IncludeType.class)) {
      includeModel(configuration, model, includeConfig);
      step++;
      setProgress(modelName, steps, step);
      checkInterrupt();
    }
    return step;
  }

  /**
   * Creates all configured dimensions in document order, sharing one list of names whose keys were
   * reloaded, then requires a fact dimension and appends the line dimension.
   */
  private int createDimensions(String modelName,
      ConfigurationType configuration,
      MutableModel model,
      int steps,
      int step) throws IOlapException, Throwable {
    Log.push(Log.debug("Creating dimensions"));
    // Filled by createDimension with each persistent dimension whose keys were reloaded, so later
    // dimensions that refer to them reload too.
    List<String> loadedDimensions = new ArrayList<>();
    try {
      for (DimensionType dimensionConfig : XMLHelper.filterContent(configuration.getContent(),
          DimensionType.class)) {
        createDimension(model,
            dimensionConfig,
            loadedDimensions);
        step++;
        setProgress(modelName, steps, step);
        checkInterrupt();
      }
    } catch (Throwable e) {
      e.printStackTrace();
      Log.push(Log.warn("Rolling back dimensions"));
      Log.error(e);
      Log.pop();
      // Pops the outer log level as well, because the pop at the end of the method is skipped when
      // the error is rethrown.
      Log.pop();
      model.rollbackDimensions(getProcess());
      throw e;
    }
    // Checked only after every dimension was created, since any one of them may be the fact
    // dimension; the log level is popped before throwing for the same reason as above.
    if (model.getFactDimension() == null) {
      Log.pop();
      throw new IOlapError("No fact-dimension defined");
    }
    Log.debug("Adding Line-Dimension");
    model.addLineDimension();
    Log.pop();
    return step;
  }

  /**
   * Creates one database per database element and adds it to the model; these come first because
   * later phases may use them.
   */
  private int createDatasources(String modelName, ConfigurationType configuration, MutableModel model, int steps, int step) throws IOlapException {
    Log.push(Log.debug("Creating database-definitions"));
    try {
      for (DatabaseType databaseConfig : XMLHelper.filterContent(configuration.getContent(), DatabaseType.class)) {
        // Tags the configuration element with the model name before the database is created from
        // it.
        databaseConfig.setModel(modelName);
        Database database = DatabaseFactory.createDatabase(getProcess(), databaseConfig, true, model.getName());
        model.addDatabase(database);
        step++;
        setProgress(modelName, steps, step);
        checkInterrupt();
      }
    } finally {
      Log.pop();
    }
    return step;
  }

  /**
   * Adds each active formula; inactive ones are skipped but still counted as a step.
   */
  private void createFormulas(String modelName,
      ConfigurationType configuration,
      MutableModel model,
      int steps,
      int step) throws IOlapException {
    Log.push(Log.debug("Creating formulas"));
    try {
      for (FormulaType formulaConfig : XMLHelper.filterContent(configuration.getContent(),
          FormulaType.class)) {
        if (formulaConfig.isActive()) {
          try {
            Formula formula = FormulaFactory.createFormula(getProcess(), model, formulaConfig);
            model.addFormula(formula);
          } catch (IOlapError e) {
            Log.error(e);
          }
        }
        step++;
        setProgress(modelName, steps, step);
        checkInterrupt();
      }
    } finally {
      Log.pop();
    }
  }

  /**
   * Loops over all configuration elements and acts only on SQL fact maps, creating one offline
   * cube per active store and adding the SQL cube itself when needed.
   */
  private int createCubes(String modelName,
      ConfigurationType configuration,
      MutableModel model,
      int steps,
      int step) throws IOlapException {
    Log.push(Log.debug("Creating cubes"));
    try {
      for (ConfigurationTypeContent element : configuration.getContent()) {
        if (element instanceof SqlfactmapType) {
          SqlfactmapType sqlFactMapConfig = (SqlfactmapType) element;
          // The fact map name is registered as an inactive cube first, whether or not the map is
          // active.
          model.addInactiveCube(sqlFactMapConfig.getName());
          if (!sqlFactMapConfig.isActive()) {
            continue;
          }
          SqlCube sqlCube = SqlCubeFactory.createCube(getProcess(),
              model,
              sqlFactMapConfig);
          // Ordinal given to the next active store; it starts at 1 and grows only for active
          // stores, so afterwards it is one more than their count.
          int ordinal = 1;
          for (StoreType storeConfig : sqlFactMapConfig.getStores()) {
            if (storeConfig.isActive()) {
              OfflineCube offlineCube = SqlCubeFactory.createOfflineCube(getProcess(),
                  model,
                  sqlCube,
                  storeConfig,
                  ordinal++,
                  sqlCube.isKeepAdhoc());
              model.addCube(offlineCube);
            } else {
              model.addInactiveCube(storeConfig.getName());
            }
          }
          // The SQL cube is added when no store is active or keep-adhoc is set; with two active
          // stores, ordinals 1 and 2 are used, ordinal ends at 3, and the SQL cube is added only
          // with keep-adhoc.
          if (ordinal == 1 || sqlCube.isKeepAdhoc()) {
            model.addCube(sqlCube);
          }
        }
        step++;
        setProgress(modelName, steps, step);
        checkInterrupt();
      }
    } finally {
      Log.pop();
    }
    return step;
  }

  /**
   * Registers each file cache name as an inactive cube and adds a file cache only for active
   * elements; caches are built before the cubes.
   */
  private int createCaches(String modelName,
      ConfigurationType configuration,
      MutableModel model,
      int steps,
      int step) throws IOlapException {
    Log.push(Log.debug("Creating caches"));
    try {
      for (FilecacheType fileCacheConfig : XMLHelper.filterContent(configuration.getContent(),
          FilecacheType.class)) {
        model.addInactiveCube(fileCacheConfig.getName());
        if (fileCacheConfig.isActive()) {
          Cache fileCache = FileCacheFactory.createFileCache(getProcess(), model, fileCacheConfig);
          model.addCube(fileCache);
        }
        step++;
        setProgress(modelName, steps, step);
        checkInterrupt();
      }
    } finally {
      Log.pop();
    }
    return step;
  }

  /**
   * Chooses the implementation by the storage attribute: "dynamic" gives an SQL dimension, "adhoc"
   * an ad hoc dimension, and any other value, including none, a persistent dimension that gets key
   * loaders.
   */
  private Dimension createDimension(MutableModel model,
      DimensionType dimensionConfig,
      List<String> loadedDimensionNames) throws IOlapException {
    checkInterrupt();
    Log.push(Log.debug("Creating dimension '" + dimensionConfig.getName() + "'"));
    Dimension dimension = null;
    try {
      try {
        String typeName = dimensionConfig.getType();
        // The type test ignores case, while the storage values below must match exactly.
        boolean isFactDimension = "fact".equalsIgnoreCase(typeName);
        if ("dynamic".equals(dimensionConfig.getStorage())) {
          dimension = SqlDimensionFactory.create(model, dimensionConfig);
          setLevelNames(dimensionConfig, dimension);
          model.addDimension(dimension);
        } else if ("adhoc".equals(dimensionConfig.getStorage())) {
          dimension = AdhocDimensionFactory.create(model, dimensionConfig, isFactDimension);
          setLevelNames(dimensionConfig, dimension);
          model.addDimension(dimension);
        } else {
          // Persistent dimension: the root key is loaded as a constant at level 0 with no parent,
          // then each key loader element is attached in document order, all at the top with no
          // parent.
          String identifier = BasicFactory.getDimensionIdentifier(dimensionConfig);
          PersistentDimension persistentDimension = new PersistentDimension(model,
              dimensionConfig.getName(),
              dimensionConfig.getCaption(),
              isFactDimension,
              dimensionConfig.getCron(),
              identifier,
              dimensionConfig.getDefaultTextAttribute(),
              dimensionConfig.getBookmarkAttribute(),
              dimensionConfig.getMaxSize(),
              dimensionConfig.isCacheAccessRights());
          persistentDimension.setVisible(dimensionConfig.isVisible());
          persistentDimension.setDescription(dimensionConfig.getDescription());
          dimension = persistentDimension;
          setLevelNames(dimensionConfig, dimension);
          model.addDimension(dimension);
          createConstKeyLoader(model,
              persistentDimension,
              null,
              dimensionConfig.getKey(),
              0);
          for (DimensionTypeContent keyLoader : dimensionConfig.getContent()) {
            if (keyLoader instanceof SqlkeyloaderType) {
              SqlkeyloaderType sqlKeyLoaderConfig = (SqlkeyloaderType) keyLoader;
              SqlKeyLoaderFactory.createSqlKeyLoader(model,
                  sqlKeyLoaderConfig,
                  persistentDimension,
                  null,
                  getProcess(),
                  -1);
            } else if (keyLoader instanceof TimekeyloaderType) {
              TimekeyloaderType timeKeyLoaderConfig = (TimekeyloaderType) keyLoader;
              TimeKeyLoaderFactory.createTimeKeyLoader(model,
                  timeKeyLoaderConfig,
                  persistentDimension,
                  null,
                  null,
                  0L,
                  null,
                  0L,
                  null,
                  getProcess(),
                  null,
                  null,
                  null,
                  -1);
            } else if (keyLoader instanceof NumberkeyloaderType) {
              NumberkeyloaderType numberKeyLoaderConfig = (NumberkeyloaderType) keyLoader;
              NumberKeyLoaderFactory.createNumberKeyLoader(model,
                  numberKeyLoaderConfig,
                  persistentDimension,
                  null,
                  getProcess());
            } else if (keyLoader instanceof ExpressionkeyloaderType) {
              ExpressionkeyloaderType expressionKeyLoaderConfig = (ExpressionkeyloaderType) keyLoader;
              ExpressionKeyLoaderFactory.createExpressionKeyLoader(model,
                  expressionKeyLoaderConfig,
                  persistentDimension,
                  null,
                  null,
                  getProcess(),
                  -1);
            }
            // Checked after each loader, so a long loader list can be stopped between loaders.
            checkInterrupt();
          }
          // keys are reloaded unless already loaded and independent of dimensions loaded in this build
          if (!persistentDimension.isLoaded() || refersOtherDimension(persistentDimension, loadedDimensionNames)) {
            persistentDimension.reloadKeys(getProcess());
            loadedDimensionNames.add(persistentDimension.getName());
          }
          return dimension;
        }
        return dimension;
      } catch (Exception e) {
        throw IOlapException.convert(e);
      }
    } finally {
      Log.pop();
    }
  }

  /**
   * Each grant expression must be boolean; an action equal to "write", ignoring case, makes a
   * write grant, any other action a non-write grant. A null parse result adds nothing.
   */
  private void parseGrants(Model model, DimensionType dimensionConfig, Dimension dimension) throws IOlapException {
    for (GrantType grantConfig : dimensionConfig.getGrants()) {
      checkInterrupt();
      try {
        Expression grantExpression = model.parseExpression(getProcess(), grantConfig.getExpression(), Expression.TYPE_BOOLEAN,
            "Grant-Expression must return values of type boolean");
        if (grantExpression != null) {
          dimension.addGrant(grantConfig.getAction().equalsIgnoreCase("write"), grantExpression);
        }
      } catch (Exception e) {
        throw new IOlapError(e.getMessage(), e);
      }
    }
  }

  private void createConstKeyLoader(Model model,
      PersistentDimension dimension,
      String parentId,
      KeyType keyConfig,
      int level) throws IOlapException {
    checkInterrupt();
    ConstKeyLoaderFactory.createConstKeyLoader(getProcess(), model, keyConfig, dimension, parentId, level);
  }

  /**
   * An include with an empty or blank model name is ignored. Otherwise the name is resolved
   * against the folder of the model being built, and that model is loaded and imported.
   */
  private void includeModel(ConfigurationType config, Model model, IncludeType include) throws IOlapException {
    // Tracks whether the log level was pushed, so the finally block pops only a level that this
    // call pushed.
    boolean pushed = false;
    try {
      String modelName = include.getModel();
      if (modelName == null || modelName.trim().length() == 0) {
        return;
      }
      String folder = getFolder(model.getName());
      modelName = ModelManagerImpl.createModelPath(modelName, folder);
      Log.push(Log.debug("Including model '" + modelName + "'"));
      pushed = true;
      Model importedModel = Engine.getModelManager().loadModel(getProcess(), modelName);
      model.importModel(importedModel);

    } catch (Exception e) {
      throw new IOlapError(e.getMessage(), e);
    } finally {
      if (pushed) {
        Log.pop();
      }
    }
  }

  /**
   * Returns the part before the last slash, for example "sales/eu/model" gives "sales/eu"; a path
   * without a slash gives an empty folder.
   */
  private String getFolder(String path) {
    int index = path.lastIndexOf("/");
    if (index == -1) {
      return "";
    } else {
      return path.substring(0, index);
    }
  }

  /**
   * Splits the configured level names and assigns them by position after trimming, so the first
   * name goes to level 0; without a level names attribute the dimension keeps its own names.
   */
  private static void setLevelNames(DimensionType dimensionConfig, Dimension dimension) throws IOlapException {
    if (dimensionConfig.getLevelNames() != null) {
      String[] levelNames = StringHelper.splitString(dimensionConfig.getLevelNames());
      for (int n = 0; n < levelNames.length; n++) {
        dimension.setLevelName(n, StringHelper.trim(levelNames[n]));
      }
    }
  }

  private void setProgress(String modelName, int steps, int step) {
    modelName = ModelName.normalizeModelName(modelName);
    // Percentage of steps done, truncated; for example step 3 of 12 gives 25, and step 1 of 3
    // gives 33.
    double value = ((double) step) / ((double) steps);
    getProcess().setProgress((int) (value * 100));
  }

  /**
   * Returns progress as a fraction, for example 25 percent as 0.25, or 0.0 when no build for that
   * name is registered.
   */
  public static double getProgress(String modelName) {
    modelName = ModelName.normalizeModelName(modelName);
    IOlapProcess process = buildProcesses.get(modelName);
    if (process == null) {
      return 0.0;
    } else {
      return process.getProgress() / 100.0;
    }
  }

  /**
   * A null message clears the error and its lock; otherwise the message is stored and its lock
   * ends lockDuration milliseconds from now.
   */
  protected static void setLastError(String modelName, String message, long lockDuration) {
    modelName = ModelName.normalizeModelName(modelName);
    if (message == null) {
      _errors.remove(modelName);
      _errorTimestamps.remove(modelName);

    } else {
      _errors.put(modelName, message);
      _errorTimestamps.put(modelName, System.currentTimeMillis() + lockDuration);
    }
  }

  protected static void clearLastError(String modelName) {
    modelName = ModelName.normalizeModelName(modelName);
    _errors.remove(modelName);
    _errorTimestamps.remove(modelName);
  }

  public static String getLastError(String modelName) {
    modelName = ModelName.normalizeModelName(modelName);
    return _errors.get(modelName);
  }

  /**
   * Returns 0 when no error is stored; otherwise a further 15 minutes after the stored lock end,
   * for example an error at time T with a 60 s error timeout gives T + 60000 + 900000.
   */
  protected static long getErrorReleaseTimestamp(String modelName) {
    modelName = ModelName.normalizeModelName(modelName);
    Long timestamp = _errorTimestamps.get(modelName);
    if (timestamp == null) {
      return 0;
    } else {
      long lockTime = 15 * 60 * 1000; // 15 minutes
      return timestamp + lockTime;
    }
  }

  private static void setConfigFileTimestamp(String modelName, Long timestamp) {
    modelName = ModelName.normalizeModelName(modelName);
    _configFileTimestamps.put(modelName, timestamp);
  }

  /**
   * Returns 0 when no build for that name was ever started in this process.
   */
  protected static long getConfigFileTimestamp(String modelName) {
    modelName = ModelName.normalizeModelName(modelName);
    Long timestamp = _configFileTimestamps.get(modelName);
    if (timestamp == null) {
      return 0;
    } else {
      return timestamp;
    }
  }

  /**
   * True as soon as any attribute's type name is in the given collection of dimension names, false
   * when none is or the dimension has no attributes.
   */
  private boolean refersOtherDimension(Dimension dimension, Collection<String> dimensionNames) {
    for (Attribute attribute : dimension.getAttributes()) {
      ExpressionType type = attribute.getType();
      if (dimensionNames.contains(type.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Looks the process up by the normalized name. Does nothing when no build
   * is running.
   */
  public static void stopBuild(String modelName) {
    IOlapProcess process = buildProcesses.get(ModelName.normalizeModelName(modelName));
    if (process != null) {
      // Only builds currently registered by createModel can be stopped.
      process.kill();
    }
  }
}
