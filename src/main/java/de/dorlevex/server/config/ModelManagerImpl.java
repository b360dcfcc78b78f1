/*
 * Keeps one process-wide registry of loaded models, keyed by normalized path, and builds each
 * model from its repository configuration when it is first requested. A model is rebuilt when its
 * config timestamp changes, when it has been closed, or when its error lockout has run out.
 * loadModel handles one request per model path at a time through a one-permit semaphore, and it
 * consults ModelFactory's error history before building. It records the config timestamp and
 * last-usage time that removeIdleModels later reads to evict models. Temporary models carry "~" in
 * their names: createAdhocModel builds them from XML over the master's linked or copied .dim/.sql
 * files, and makeProductive copies new dimension files back to the master and reloads the master
 * if it was loaded.
 */
package de.dorlevex.server.config;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.impl.ModelHelper;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.repository.IRepository;
import de.dorlevex.server.util.FileLister;
import de.dorlevex.util.file.FileUtils7;
import de.dorlevex.xml.data.config.ConfigurationType;
import de.dorlevex.xml.util.XMLHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ModelManagerImpl implements ModelManager {

	/**
	 * Separates a master model name from a temporary suffix, so "sales~draft" is a temporary model
	 * of master "sales"; isTempModelName only checks whether the delimiter is present.
	 */
	public final static String TEMP_MODEL_DELIMITER = "~";

	private static ModelManagerImpl _instance;

	/**
	 * Lazy singleton; the method is synchronized so that concurrent first calls still create only
	 * one instance.
	 */
	public synchronized static ModelManagerImpl getInstance() {
		if (_instance == null) {
			_instance = new ModelManagerImpl();
		}
		return _instance;
	}

	/**
	 * Holds one single-permit semaphore per normalized model path, and entries are never removed;
	 * the map is a plain HashMap, so it is only touched inside the synchronized createSemaphore.
	 */
	private Map<String, Semaphore> semaphores = new HashMap<>();

	/**
	 * Holds the paths whose build in loadModel is in progress; isBuilding reads it.
	 */
	private Set<String> buildingModels = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Maps each normalized model path to its loaded model, whatever state that model is in.
	 */
	private Map<String, Model> _models = Collections.synchronizedMap(new HashMap<String, Model>());
	/**
	 * Records the config resource timestamp seen when each model was built; loadModel compares it
	 * with the repository's current value to decide on a rebuild.
	 */
	private Map<String, Long> _configTimestamps = Collections.synchronizedMap(new HashMap<String, Long>());
	/**
	 * Records the last access time in milliseconds per model; removeIdleModels compares it against
	 * idle timeouts.
	 */
	private Map<String, Long> _lastUsage = Collections.synchronizedMap(new HashMap<String, Long>());

	@Override
	protected void finalize() throws Throwable {
		// close all models
		for (Model model : _models.values()) {
			// Passes a null process to closeModel; models that are already closed are skipped
			// there.
			closeModel(null, model);
		}

		super.finalize();
	}

	private ModelManagerImpl() {
		super();
	}

	/** {@inheritDoc} */
	@Override
	public Model loadModel(IOlapProcess process, String modelName) throws IOlapException, InterruptedException {
		// This start time feeds the build duration written to EventLog, on success and on failure
		// alike.
		final long loadStart = System.currentTimeMillis();

		// Set for a semaphore timeout and for an active error lockout, so that these failures
		// neither overwrite the stored error nor log another build event.
		boolean supressEvent = false;
		// With a null base path, one leading "/" marks an absolute path and is stripped, and
		// normalizeModelName strips any slashes that remain.
		String modelPath = createModelPath(modelName, null);
		modelPath = ModelName.normalizeModelName(modelPath);

		Semaphore semaphore = createSemaphore(modelPath);
		boolean acquired = false;
		try {
			// Waits at most the process timeout; only one thread per path gets past this point, so
			// the state checks and the build below cannot race for the same model.
			acquired = semaphore.tryAcquire(process.getTimeout(), TimeUnit.MILLISECONDS);
			if (!acquired) {
				supressEvent = true;
				throw new IOlapError("Timeout while waiting for model '" + modelPath + "'");
			}

			try {
				// Config-Name
				String configFileName = getConfigFileName(modelPath);

				Model currentModel = _models.get(modelPath);

				// Memory models skip the timestamp, state and online checks and do not refresh
				// their last-usage time.
				if (currentModel != null && currentModel.isMemoryModel()) {
					// in memory models are returned as they are
					return currentModel;
				}

				// temp or normal models
				if (isTempModelName(modelPath)) {
					// Temporary models are never built here; they must already be registered
					// through createAdhocModel or addModel.
					if (currentModel == null) {
						throw new IOlapError("Unknown temporary model '" + modelPath + "'");
					}

					if (currentModel.getState() == Model.STATE_ONLINE) {
						return currentModel;
					}

					// temp-model is invalid
					closeModel(process, currentModel);
					// An offline temporary model is closed and dropped, so the next request
					// reports it as unknown.
					currentModel = null;
					_models.remove(modelPath);
					throw new IOlapError("Temporary model '" + modelPath + "' is offline");
				}

				// master-model
				IRepository repository = Engine.getConfig().getRepository();
				if (currentModel == null && !repository.resourceExists(configFileName)//
						&& modelPath.indexOf(TEMP_MODEL_DELIMITER) == -1) {
					throw new IOlapError(
							"Unknown model '" + modelPath + "' (configuration '" + configFileName + "' not found)");
				}

				// Existiert das Model bereits und hat sich die
				// Konfigdatei geändert, das Modell schließen und entfernen
				long newModelTimestamp = repository.getResourceTimestamp(configFileName);
				// A loaded model with no stored timestamp, such as one registered through addModel
				// under a master name, also counts as stale and is rebuilt from its config.
				if (currentModel != null) {
					Long oldModelTimestamp = _configTimestamps.get(modelPath);
					if (oldModelTimestamp == null || newModelTimestamp != oldModelTimestamp.longValue()) {

						closeModel(process, currentModel);
						currentModel = null;
						_models.remove(modelPath);
						Log.info("Reloading model '" + modelPath + "' ( config-filedate changed )");
					}
				}

				if (currentModel != null) {

					// modell aktiv, ggf. close prüfen
					if (currentModel.getState() == Model.STATE_ERROR) {

						// model fehlerhaft
						String lastError = currentModel.getStateMessage();
						long errorTimestamp = currentModel.getErrorTimestamp();
						// Example: an error at 10:00:00 with an error timeout of 60000 ms rejects
						// every call until 10:01:00; after that the model is closed, its error
						// history is cleared and it is rebuilt below.
						long errorClearTimestamp = errorTimestamp + currentModel.getErrorTimeout();
						long now = System.currentTimeMillis();
						if (now < errorClearTimestamp) {
							DateFormat timeFormat = DateFormat.getTimeInstance();
							String timeString = timeFormat.format(new Date(errorClearTimestamp));
							throw new IOlapError("Unable to use model '" + modelPath
									+ "' ( model is in unusable state until " + timeString + ", the last error-message was '"
									+ lastError + "' )");
						} else {
							closeModel(process, currentModel);
							currentModel = null;
							_models.remove(modelPath);

							// Fehlerhistorie löschen
							ModelFactory.clearLastError(modelPath);

							Log.info("Retrying to load model " + modelPath + " after previous error '" + lastError + "'");
						}

					} else if (currentModel.getState() == Model.STATE_CLOSED) {

						// Neuladen
						Log.info("Reloading model '" + modelPath + "' ( model was closed )");
						// A closed model is removed and its error history is cleared, so it is
						// rebuilt below without a lockout.
						closeModel(process, currentModel);
						_models.remove(modelPath);
						currentModel = null;

						// Fehlerhistorie löschen
						ModelFactory.clearLastError(modelPath);
					}
				} else {

					// Prüfe, ob sich die Konfiguration seit dem letzten Versuch nicht geändert hat
					long lastConfigModifiedTime = ModelFactory.getConfigFileTimestamp(modelPath);
					// The stored error only blocks loading while the config is unchanged since the
					// failed attempt; editing the config allows an immediate retry.
					if (newModelTimestamp == lastConfigModifiedTime) {

						// prüfen, ob model bereits vor kurzem gescheitert ist
						String lastError = ModelFactory.getLastError(modelPath);
						if (lastError != null) {
							long errorTimestamp = ModelFactory.getErrorReleaseTimestamp(modelPath);
							long now = System.currentTimeMillis();
							if (now < errorTimestamp) {
								supressEvent = true;
								DateFormat timeFormat = DateFormat.getTimeInstance();
								String timeString = timeFormat.format(new Date(errorTimestamp));
								throw new IOlapError(//
										"Unable to load model '" + modelPath + "' (locked until " + timeString
												+ ", previous build stopped with error-message " + lastError + ")");
							} else {
								// The lockout has expired, so the error entry is cleared before
								// the new build attempt.
								ModelFactory.setLastError(modelPath, null, 0L);
								Log.info(
										"Retrying to load model " + modelPath + " after previous error '" + lastError + "'");
							}
						}
					}
				}

				if (currentModel == null) {

					// neu laden
					buildingModels.add(modelPath);
					// The path is flagged as building for the whole build, and the finally block
					// unflags it even when the build fails.
					try {
						process.checkInterrupt();
						ConfigurationType configuration = ModelCrypter.loadConfig(repository, configFileName);

						ModelFactory modelFactory = new ModelFactory(process);
						currentModel = modelFactory.createModel(modelPath, configuration, newModelTimestamp);

						// The model is registered before synchronize runs, so a failure in
						// synchronize leaves it in the map while the outer catch records the
						// error.
						_models.put(modelPath, currentModel);
						_configTimestamps.put(modelPath, newModelTimestamp);

						long loadDuration = System.currentTimeMillis() - loadStart;
						EventLog.log(EventLog.EVENT_MODEL_BUILD, process.getSession(), modelPath, null, null,
								loadDuration);

						currentModel.synchronize(false);
					} finally {
						buildingModels.remove(modelPath);
					}
				}

				// checkOnline can throw, and the usage time is only refreshed after it passes.
				currentModel.checkOnline();
				_lastUsage.put(modelPath, System.currentTimeMillis());

				return currentModel;

			} catch (Exception e) {
				// Every failure is turned into an IOlapException so that the outer catch records
				// it uniformly.
				throw IOlapException.convert(e);
			}

		} catch (IOlapException e) {

			// Stores the message for this path and logs the failed build, which the unloaded-model
			// branch reads on the next call while the config is unchanged.
			if (!supressEvent) {
				// fehler registrieren
				ModelFactory.setLastError(modelPath, e.getMessage(), 0L);

				// Fehler ins Protokoll
				EventLog.log(EventLog.EVENT_MODEL_BUILD, process.getSession(), modelPath, null, null,
						System.currentTimeMillis() - loadStart, e);

			}
			throw e;

		} finally {
			// Releases the permit only if it was acquired, so a timeout does not add an extra
			// permit.
			if (acquired) {
				semaphore.release();
			}
		}

	}

	@Override
	public boolean isActiveModel(String modelName) {
		modelName = ModelName.normalizeModelName(modelName);
		// Returns true for any registered model, including closed or failed ones.
		return _models.containsKey(modelName);
	}

	@Override
	public void addModel(Model model) throws IOlapException {
		// Stores the model under its own name without normalizing it and records no config
		// timestamp.
		String modelName = model.getName();
		_models.put(modelName, model);
		_lastUsage.put(modelName, Long.valueOf(System.currentTimeMillis()));
	}

	@Override
	public Model getModel(String modelName) throws IOlapException {
		modelName = ModelName.normalizeModelName(modelName);
		Model model = _models.get(modelName);
		if (model == null) {
			throw new IOlapError("Unknown model '" + modelName + "'");
		}

		// Refreshes the usage time so that a looked-up model is not evicted as idle.
		_lastUsage.put(modelName, Long.valueOf(System.currentTimeMillis()));

		return model;
	}

	private String getConfigFileName(String modelName) {
		// Example: "finance/plan" gives the repository resource "finance/plan.config".
		return modelName + ".config";
	}

	/** {@inheritDoc} */
	@Override
	public Collection<String> findModelNames() throws IOlapException {
		try {
			FileLister lister = FileLister.getInstance();
			// Lists files from the root "" and keeps only names ending in ".config".
			String[] files = lister.listFiles("", new FileLister.Filter() {

				@Override
				public boolean accept(String fileName) {
					return fileName.endsWith(".config");
				}
			});

			List<String> result = new ArrayList<String>();
			for (String fileName : files) {
				String modelName = fileName;
				modelName = ModelName.normalizeModelName(modelName);
				// Example: "/finance/plan.config" is normalized to "finance/plan.config" and then
				// trimmed to "finance/plan".
				modelName = modelName.substring(0, modelName.length() - ".config".length());
				result.add(modelName);
			}

			return result;
		} catch (Exception e) {
			throw IOlapException.convert(e);
		}

	}

	/** {@inheritDoc} */
	@Override
	public void removeModel(IOlapProcess process, String modelName) throws IOlapException {
		long start = System.currentTimeMillis();

		Log.debug("Removing model '" + modelName + "'");

		modelName = ModelName.normalizeModelName(modelName);

		// Asks ModelFactory to stop any build under this name before the model is closed.
		ModelFactory.stopBuild(modelName);

		Model model = _models.get(modelName);
		if (model != null) {
			closeModel(process, model);
			_models.remove(modelName);
			// The stored config timestamp stays, but because the model is gone the next loadModel
			// takes the unloaded-model branch anyway.
			_lastUsage.remove(modelName);

			// Only temporary models have their data deleted; master models stay on disk.
			if (isTempModelName(modelName)) {
				// remove temp-models
				model.delete(process);
			}
		}

		// delete from error-table
		ModelFactory.clearLastError(modelName);

		long duration = System.currentTimeMillis() - start;
		// The duration is divided by 1000, so it is logged in seconds.
		Log.info("Model closed ( " + modelName + " / " + duration / 1000d + "s )");
	}

	/** {@inheritDoc} */
	@Override
	public Collection<Model> getActiveModels() {
		// Returns the live view of the synchronized map, so callers that iterate over it must
		// synchronize on it.
		return _models.values();
	}

	/** {@inheritDoc} */
	@Override
	public void removeIdleModels(IOlapProcess process, long maxTempModelAge) {
		// Temporary models use this cutoff, while master models use their own idle timeout; a
		// value of zero or less turns eviction off for that kind.
		long minimumTempModelTimestamp = System.currentTimeMillis() - maxTempModelAge;

		List<String> inactiveModels = new ArrayList<String>();
		// Iterating a synchronized map requires holding its lock, and removal happens after the
		// loop because removeModel changes the map.
		synchronized (_models) {
		for (String modelName : _models.keySet()) {
			Model model = _models.get(modelName);
			// Closed models are always evicted, whatever their usage time.
			if (model.getState() == Model.STATE_CLOSED) {
				inactiveModels.add(modelName);
			} else {
				Long lastUsage = _lastUsage.get(modelName);
				// A model without a usage entry is only evicted once it is closed.
				if (lastUsage != null) {

					if (modelName.indexOf("~") == -1) {
						long maxModelAge = model.getIdleTimeout();
						if (maxModelAge > 0) {
							long minimumModelTimestamp = System.currentTimeMillis() - maxModelAge;
							if (lastUsage.longValue() < minimumModelTimestamp) {
								// Example: with an idle timeout of 600000 ms, a model last used 11
								// minutes ago falls before the cutoff and is evicted.
								inactiveModels.add(modelName);
							}
						}
					} else {
						if (maxTempModelAge > 0 && lastUsage.longValue() < minimumTempModelTimestamp) {
							inactiveModels.add(modelName);
						}
					}

				}
			}
		}
		}

		for (String modelName : inactiveModels) {
			Log.push(Log.debug("Removing idle model '" + modelName + "'"));

			try {
				// Each failure is logged on its own so that the remaining models are still
				// removed.
				removeModel(process, modelName);
			} catch (Exception e) {
				Log.error(e);
			} finally {
				Log.pop();
			}

		}

	}

	/** {@inheritDoc}. */
	@Override
	public void createAdhocModel(IOlapProcess process, String modelName, String xml) throws IOlapException {

		try {
			modelName = ModelName.normalizeModelName(modelName);

			// Only names that contain "~" are accepted here.
			if (!isTempModelName(modelName)) {
				throw new IOlapException("Adhoc-creation only allowed for temporary models");
			}

			// An existing model is closed and its data deleted, and the later put replaces it in
			// the map.
			Model model = _models.get(modelName);
			if (model != null) {
				closeModel(process, model);
				model.delete(process);
			}

			// Parses the XML before any files are touched, so invalid XML leaves the data folders
			// unchanged.
			ConfigurationType configuration = XMLHelper.unmarshal(xml, ConfigurationType.class);

			ModelFactory modelFactory = new ModelFactory(process);
			// The master's dimension files must be in the temporary folder before the factory
			// builds the model.
			copyDataFromMasterModel(modelName);
			// The current time stands in as the config timestamp; it is not stored in
			// _configTimestamps, and loadModel never checks timestamps for temporary models.
			model = modelFactory.createModel(modelName, configuration, System.currentTimeMillis());
			_models.put(modelName, model);
			_lastUsage.put(modelName, Long.valueOf(System.currentTimeMillis()));
		} catch (Exception e) {
			throw IOlapException.convert(e);
		}

	}

	private void copyDataFromMasterModel(String modelName) {
		try {
			Log.push(Log.debug("Copying master data from " + modelName));
			long start = System.currentTimeMillis();

			// The master name is the text before the first "~", so "sales~draft" reads from
			// "sales"; a name without the delimiter returns at once, and the finally block still
			// pops the log.
			int index = modelName.indexOf(TEMP_MODEL_DELIMITER);
			if (index == -1) {
				return;
			}

			// copy data-files
			String masterModelName = modelName.substring(0, index);
			masterModelName = ModelName.normalizeModelName(masterModelName);

			String tempPath = ModelHelper.getDataFolderName(modelName);
			String dataPath = Engine.getConfig().getDataPath();
			File tempFolder = new File(dataPath + File.separator + tempPath);
			// Creates the temporary data folder, together with any missing parent folders.
			tempFolder.mkdirs();

			String productivePath = ModelHelper.getDataFolderName(masterModelName);
			File productiveFolder = new File(dataPath + File.separator + productivePath);
			String persistentDimensionExtension = ".dim";
			String dynamicDimensionExtension = ".sql";
			File[] files = productiveFolder.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					String name = file.getName();
					// Only .dim and .sql files are brought over; all other master files are left
					// out.
					if (name.endsWith(persistentDimensionExtension) || name.endsWith(dynamicDimensionExtension)) {
						File newFile = new File(tempFolder, file.getName());

						if (newFile.exists()) {
							// Deletes any existing target first, so the link or copy reflects the
							// master's current file.
							FileUtils.forceDelete(newFile);
						}

						if (!newFile.exists()) {

							// try to create a symbolic link
							if (FileUtils7.linkFile(file, newFile)) {
								Log.debug("Created symbolic link to " + newFile);
							} else {
								// link-file is not supported
								Log.debug("Copying dimension file " + newFile);

								de.dorlevex.util.file.FileUtils.copyFile(file, newFile);
							}

						}
					}
				}
			}

			long duration = System.currentTimeMillis() - start;
			Log.debug("Model files copyied (" + duration / 1000d + "ms)");
		} catch (Throwable e) {
			Log.error(e);
		} finally {
			Log.pop();
		}
	}

	/**
	 * Liefert auf Basis Pfad und Model-Name den vollen Pfadnamen<br>
	 * Diese Struktur wird verwendet, um Cube-Files und Konfigurationen
	 * aufzufinden
	 * 
	 * @param modelName
	 * @param basePath
	 * @return Pfadname od. NULL, falls kein Model-Name angegeben wurde
	 */
	public static String createModelPath(String modelName, String basePath) throws IOlapException {
		// Trace: "../b" with base "x/y" yields parent "x" and then "x/b"; with base "x" it yields
		// "b"; with an empty base it throws.
		if (modelName == null) {
			return null;
		}

		if (basePath == null) {
			basePath = "";
		}

		// Strips leading slashes from the base path, so "/x/y" is treated as "x/y".
		while (basePath.startsWith("/")) {
			basePath = basePath.substring(1);
		}

		if (modelName.startsWith("/")) {
			// absoluter Pfad
			return modelName.substring(1);
		} else if (modelName.startsWith("../")) {
			// relativer Pfad ( ein ebene hoch )
			int index = basePath.lastIndexOf("/");
			if (index == -1) {
				if (basePath.length() == 0) {
					throw new IOlapException("Invalid model-path '" + modelName + "' (invalid use of ../)");
				}
				return createModelPath(modelName.substring(3), null);
			}

			String parentFolder = basePath.substring(0, index);
			return createModelPath(modelName.substring(3), parentFolder);
		} else {
			// relativer Pfad
			if (basePath.length() == 0) {
				return modelName;
			}
			return basePath + "/" + modelName;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void closeModel(IOlapProcess process, Model model) throws IOlapException {

		// Closing is skipped for models that are already closed, so close is never repeated.
		if (model.getState() == Model.STATE_CLOSED) {
			return;
		}

		try {
			model.close(process);
			return;
		} catch (Throwable e) {
			// Wraps any Throwable in an IOlapException whose message names the model.
			throw IOlapException.convert(e,
					"Unable to close model " + model + " (" + e.getMessage() + ")");
		}

	}

	@Override
	public void closeModels(IOlapProcess process) {
		// Iterates over a copy of the values so the map's lock is not held while closing; failures
		// are logged, and the map is then cleared while timestamps and usage entries stay.
		for (Model model : new ArrayList<Model>(_models.values())) {
			if (model.getState() == Model.STATE_CLOSED) {
				continue;
			}

			try {
				model.close(process);
			} catch (Throwable e) {
				Log.error(e);
			}
		}

		_models.clear();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isTempModelName(String modelName) {
		if (modelName == null) {
			return false;
		}
		if (modelName.indexOf(TEMP_MODEL_DELIMITER) != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Synchronized on the instance, so two callers never create different semaphores for one path.
	 */
	private synchronized Semaphore createSemaphore(String modelName) {
		Semaphore semaphore = semaphores.get(modelName);
		if (semaphore == null) {
			semaphore = new Semaphore(1);
			semaphores.put(modelName, semaphore);
		}
		return semaphore;
	}

	@Override
	public boolean isBuilding(String modelName) {
		// Compares the raw name without normalizing it, so callers must pass the normalized path
		// that loadModel stores.
		return buildingModels.contains(modelName);
	}

	@Override
	public int makeProductive(final IOlapProcess process, final String modelName) throws IOlapException {

		try {
			int count = 0;
			int index = modelName.indexOf(ModelManagerImpl.TEMP_MODEL_DELIMITER);
			if (index == -1) {
				throw new IOlapException("Only temp-models can be made productive");
			}

			// The productive name is the text before the first "~", and it is not normalized here.
			String productiveModelName = modelName.substring(0, index);

			// Lade finales Modell, um es anschließend neuzustarten
			Model productiveModel = null;
			try {
				// getModel throws when the master is not loaded; that is treated as null, and then
				// no reload happens at the end.
				productiveModel = getModel(productiveModelName);
			} catch (Throwable ignored) {
			}

			if (productiveModel != null) {
				// Closes the master before its files change.
				closeModel(process, productiveModel);
			}

			String tempPath = ModelHelper.getDataFolderName(modelName);
			String productivePath = ModelHelper.getDataFolderName(productiveModelName);

			File tempFolder = new File(Engine.getConfig().getDataPath() + File.separator + tempPath);
			File productiveFolder = new File(Engine.getConfig().getDataPath() + File.separator + productivePath);

			String[] files = tempFolder.list();
			if (files != null && files.length > 0) {
				for (String file : files) {
					if (file.endsWith(".dim") || file.endsWith(".sql")) {
						File oldFile = new File(tempFolder, file);
						if (!oldFile.exists()) {
							throw new IOlapException("File " + oldFile + " does not exist");
						}
						File newFile = new File(productiveFolder, file);
						// Copies only files the master folder lacks, and existing master files are
						// never overwritten. Example: temp has a.dim and b.dim, master has a.dim,
						// so only b.dim is copied and the count is 1.
						if (!newFile.exists()) {
							FileUtils.copyFile(oldFile, newFile);
							count++;
							Log.debug("Dimension file " + newFile + " made productive");
						}
					}
				}

			}

			if (productiveModel != null) {
				// finale Version laden
				loadModel(process, productiveModelName);
			}

			return count;
		} catch (Exception e) {
			// Converts any failure, including the checked exceptions above, into the engine's
			// error type.
			throw IOlapError.convert(e);
		}

	}

}
