/*
 * Exposes the query service operations by turning each remote call into a worker object from the
 * impl package. Most methods build a fresh worker from their arguments, hand it to the inherited
 * perform, and, when the operation returns something, read worker.getResult() afterwards. The
 * exceptions are ping and keepAlive, which do nothing; the version getters, which read
 * VersionInfo; and logMessage, which creates a log Node directly. This class declares no fields,
 * so every call here works only on its own worker and arguments. Paired operations (log listeners,
 * processes, cached query strings) are linked only through the ids they return and accept.
 */
package de.dorlevex.ws.query;

import de.dorlevex.server.VersionInfo;
import de.dorlevex.server.log.Node;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.BaseServiceImpl;
import de.dorlevex.ws.data.ColumnInfo;
import de.dorlevex.ws.data.DimensionInfo;
import de.dorlevex.ws.data.ExpressionInfo;
import de.dorlevex.ws.data.FunctionInfo;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.data.LinkInfo;
import de.dorlevex.ws.data.LogEntry;
import de.dorlevex.ws.data.ModelInfo;
import de.dorlevex.ws.data.ProcessInfo;
import de.dorlevex.ws.data.Row;
import de.dorlevex.ws.data.TableInfo;
import de.dorlevex.ws.data.TaskInfo;
import de.dorlevex.ws.data.ValueResult;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.query.impl.BuildBookmarkStringImpl;
import de.dorlevex.ws.query.impl.CacheQueryStringImpl;
import de.dorlevex.ws.query.impl.CalcKeysImpl;
import de.dorlevex.ws.query.impl.CalcQueryImpl;
import de.dorlevex.ws.query.impl.CalcValuesImpl;
import de.dorlevex.ws.query.impl.CheckModelImpl;
import de.dorlevex.ws.query.impl.CheckSQLExpressionImpl;
import de.dorlevex.ws.query.impl.ClearCacheImpl;
import de.dorlevex.ws.query.impl.ClearCachesImpl;
import de.dorlevex.ws.query.impl.ClearDatabaseCacheImpl;
import de.dorlevex.ws.query.impl.ClearStoreImpl;
import de.dorlevex.ws.query.impl.ClearStoresImpl;
import de.dorlevex.ws.query.impl.CountProcessesImpl;
import de.dorlevex.ws.query.impl.CreateLogListenerImpl;
import de.dorlevex.ws.query.impl.DeletePersistentDataImpl;
import de.dorlevex.ws.query.impl.DestroyLogListenerImpl;
import de.dorlevex.ws.query.impl.GetCachedQueryStringImpl;
import de.dorlevex.ws.query.impl.GetExpressionInfoImpl;
import de.dorlevex.ws.query.impl.GetGlobalFilterImpl;
import de.dorlevex.ws.query.impl.GetLogEntriesImpl;
import de.dorlevex.ws.query.impl.GetModelInfoImpl;
import de.dorlevex.ws.query.impl.GetStoreLogImpl;
import de.dorlevex.ws.query.impl.KillProcessImpl;
import de.dorlevex.ws.query.impl.KillTaskImpl;
import de.dorlevex.ws.query.impl.ListCatalogsImpl;
import de.dorlevex.ws.query.impl.ListColumnsImpl;
import de.dorlevex.ws.query.impl.ListConnectionPoolsImpl;
import de.dorlevex.ws.query.impl.ListDatabaseFilesImpl;
import de.dorlevex.ws.query.impl.ListDatasourcesImpl;
import de.dorlevex.ws.query.impl.ListDimensionsImpl;
import de.dorlevex.ws.query.impl.ListFunctionsImpl;
import de.dorlevex.ws.query.impl.ListLinksImpl;
import de.dorlevex.ws.query.impl.ListModelsImpl;
import de.dorlevex.ws.query.impl.ListProcessesImpl;
import de.dorlevex.ws.query.impl.ListSchemasImpl;
import de.dorlevex.ws.query.impl.ListTableInfosImpl;
import de.dorlevex.ws.query.impl.ListTasksImpl;
import de.dorlevex.ws.query.impl.ListThreadsImpl;
import de.dorlevex.ws.query.impl.LogEventImpl;
import de.dorlevex.ws.query.impl.MakeModelProductiveImpl;
import de.dorlevex.ws.query.impl.RebuildBookmarkStringImpl;
import de.dorlevex.ws.query.impl.RebuildDimensionImpl;
import de.dorlevex.ws.query.impl.RebuildModelImpl;
import de.dorlevex.ws.query.impl.RebuildStoreImpl;
import de.dorlevex.ws.query.impl.RebuildStoresImpl;
import de.dorlevex.ws.query.impl.SetValueImpl;
import de.dorlevex.ws.query.impl.SqlQueryImpl;
import de.dorlevex.ws.query.impl.StartModelImpl;
import de.dorlevex.ws.query.impl.StartModelSyncImpl;
import de.dorlevex.ws.query.impl.StartProcessImpl;
import de.dorlevex.ws.query.impl.StopModelImpl;
import de.dorlevex.ws.query.impl.StopProcessImpl;
import de.dorlevex.ws.query.impl.ValidateStoreImpl;

/**
 * Service endpoint whose methods all run synchronously: each returns only after perform has
 * finished with its worker, so every result it returns was produced during that same call.
 */
public class QueryServiceImpl extends BaseServiceImpl implements
		QueryService {

	/**
	 * Empty body, so a successful call only shows that the request reached this method and
	 * returned without an exception.
	 */
	@Override
	public void ping() throws SOAPException {
		// nothing to do
	}

	/**
	 * Also empty, so any effect of the call happens outside this method.
	 */
	@Override
	public void keepAlive() throws SOAPException {
		// nothing to do
	}

	public String getProduct() throws SOAPException {
		// Comes straight from VersionInfo, with no worker and no perform step.
		return VersionInfo.getProject();
	}

	public String getVersion() throws SOAPException {
		// Read from VersionInfo in the same way as the product name.
		return VersionInfo.getVersion();
	}

	public int getBuild() throws SOAPException {
		// The build number is returned as an int, as VersionInfo supplies it.
		return VersionInfo.getBuildNumber();
	}

	/** 
	 * Executes a query and returns its result.
	 * @param processId id of the calling process
	 * @param model name of model
	 * @param queryName name of query
	 * @param queryXml query description xml
	 * @param queryString query string
	 * @param baseFolder base folder on server
	 * @return query result
	 * @throws SOAPException 
	 */
	public String calcQuery(String processId, String model, String queryName, String queryXml,
			String queryString, String baseFolder) throws SOAPException {
		// The constructor takes baseFolder before queryString, the reverse of this method's
		// parameter order, so keep that order if either signature changes.
		CalcQueryImpl worker = new CalcQueryImpl(processId, model, queryName, queryXml, baseFolder, queryString);
		perform(worker);
		// Read only after perform returns, so the string is whatever the worker stored during that
		// run.
		return worker.getResult();	
	}

	public ExpressionInfo getExpressionInfo(String modelName,
			String expression) throws SOAPException {
		// Takes only the model name and expression text, with no process id, unlike the calc
		// methods below.
		GetExpressionInfoImpl worker = new GetExpressionInfoImpl(modelName, expression);
		perform(worker);
		return worker.getResult();	
	}

	public void checkSQLExpression(String databaseXML, String expressionText,
			boolean execute) throws SOAPException {
		// Returns nothing, so the caller learns the outcome only from whether a SOAPException is
		// thrown; execute is passed through unchanged.
		CheckSQLExpressionImpl worker = new CheckSQLExpressionImpl(databaseXML, expressionText, execute);
		perform(worker);
	}

	public Row[] sqlQuery(String databaseXML, String query, int maxSize)
			throws SOAPException {
		// The last constructor argument is fixed to false, so every call through this method uses
		// that setting; maxSize goes through unchanged.
		SqlQueryImpl worker = new SqlQueryImpl(databaseXML, query, maxSize, false);
		perform(worker);
		return worker.getResult();	
	}

	public void rebuildModel(String modelName) throws SOAPException {
		RebuildModelImpl worker = new RebuildModelImpl(modelName);
		perform(worker);
	}

	public void rebuildDimension(String modelName, String dimensionName)
			throws SOAPException {
		// Scoped to one named dimension, whereas rebuildModel passes only the model name.
		RebuildDimensionImpl worker = new RebuildDimensionImpl(modelName, dimensionName);
		perform(worker);
	}

	public void startModel(String modelName) throws SOAPException {
		StartModelImpl worker = new StartModelImpl(modelName);
		perform(worker);
	}

	public void startModelSync(String modelName) throws SOAPException {
		// Same single argument as startModel but a separate worker class, so the two can behave
		// differently while sharing a signature.
		StartModelSyncImpl worker = new StartModelSyncImpl(modelName);
		perform(worker);
	}

	public void checkModel(String modelName, String xml) throws SOAPException {
		// The xml argument goes to the worker together with the model name; nothing is returned,
		// so a check outcome can only surface as an exception.
		CheckModelImpl worker = new CheckModelImpl(modelName, xml);
		perform(worker);
	}

	public long createLogListener(int serverity, boolean global)
			throws SOAPException {
		// The parameter spelled serverity is passed unchanged as the worker's first argument. The
		// returned long has the same type as the logId taken by destroyLogListener and
		// getLogEntries.
		CreateLogListenerImpl worker = new CreateLogListenerImpl(serverity, global);
		perform(worker);
		return worker.getResult();
	}

	public void destroyLogListener(long logId) throws SOAPException {
		// Takes a log id of the kind returned by createLogListener.
		DestroyLogListenerImpl worker = new DestroyLogListenerImpl(logId);
		perform(worker);
	}

	public LogEntry[] getLogEntries(long logId) throws SOAPException {
		// The entries come from the worker for the given log id.
		GetLogEntriesImpl worker = new GetLogEntriesImpl(logId);
		perform(worker);
		return worker.getResult();	
	}

	public void logEvent(int event, String model, String query, String message,
			long duration, String errorMessage) throws SOAPException {
		// All six arguments, including duration and errorMessage, go to the worker in the order
		// they arrive.
		LogEventImpl worker = new LogEventImpl(event, model, query, message, duration, errorMessage);
		perform(worker);
	}

	public ModelInfo[] listModels() throws SOAPException {
		ListModelsImpl worker = new ListModelsImpl();
		perform(worker);
		return worker.getResult();	
	}

	public ModelInfo getModelInfoExt(String name, boolean reload)
			throws SOAPException {
		// The reload flag is passed through, so the caller decides whether the worker is asked to
		// reload.
		GetModelInfoImpl worker = new GetModelInfoImpl(name, reload);
		perform(worker);
		return worker.getResult();	
	}

	public String getGlobalFilter(String model) throws SOAPException {
		// Looked up by model name alone.
		GetGlobalFilterImpl worker = new GetGlobalFilterImpl(model);
		perform(worker);
		return worker.getResult();	
	}

	public String[] listDatasources() throws SOAPException {
		ListDatasourcesImpl worker = new ListDatasourcesImpl();
		perform(worker);
		return worker.getResult();	
	}

	public DimensionInfo[] listDimensions(String modelName)
			throws SOAPException {
		// Builds a worker for one model and returns its array of dimensions.
		ListDimensionsImpl worker = new ListDimensionsImpl(modelName);
		perform(worker);
		return worker.getResult();	
	}

	public void stopModel(String modelName) throws SOAPException {
		StopModelImpl worker = new StopModelImpl(modelName);
		perform(worker);
	}

	public void clearCaches(String modelName) throws SOAPException {
		ClearCachesImpl worker = new ClearCachesImpl(modelName);
		perform(worker);
	}

	public void clearCache(String modelName, String cacheName)
			throws SOAPException {
		// Targets one named cache, whereas clearCaches passes only the model name.
		ClearCacheImpl worker = new ClearCacheImpl(modelName, cacheName);
		perform(worker);
	}

	public void clearStores(String modelName) throws SOAPException {
		ClearStoresImpl worker = new ClearStoresImpl(modelName);
		perform(worker);
	}

	public void rebuildStores(String modelName) throws SOAPException {
		RebuildStoresImpl worker = new RebuildStoresImpl(modelName);
		perform(worker);
	}

	public void rebuildStore(String modelName, String[] storeNames)
			throws SOAPException {
		// Takes an array of store names, so one call can cover several stores; rebuildStores
		// passes only the model name.
		RebuildStoreImpl worker = new RebuildStoreImpl(modelName, storeNames);
		perform(worker);
	}

	public String[] getStoreLog(String modelName, String storeName)
			throws SOAPException {
		// The store log is returned as an array of strings, one element per entry.
		GetStoreLogImpl worker = new GetStoreLogImpl(modelName, storeName);
		perform(worker);
		return worker.getResult();	
	}

	public void validateStore(String modelName, String storeName)
			throws SOAPException {
		// Returns nothing, so a validation outcome can only surface as an exception.
		ValidateStoreImpl worker = new ValidateStoreImpl(modelName, storeName);
		perform(worker);
	}

	public void clearStore(String modelName, String storeName)
			throws SOAPException {
		ClearStoreImpl worker = new ClearStoreImpl(modelName, storeName);
		perform(worker);
	}

	public void deletePersistentData(String modelName) throws SOAPException {
		// Takes only the model name; nothing is returned.
		DeletePersistentDataImpl worker = new DeletePersistentDataImpl(modelName);
		perform(worker);
	}

	public void clearDatabaseCache(String databaseXML) throws SOAPException {
		// This and the listing methods below identify the database by a databaseXML string rather
		// than by model name.
		ClearDatabaseCacheImpl worker = new ClearDatabaseCacheImpl(databaseXML);
		perform(worker);
	}

	public String[] listCatalogs(String databaseXML) throws SOAPException {
		ListCatalogsImpl worker = new ListCatalogsImpl(databaseXML);
		perform(worker);
		return worker.getResult();	
	}

	public String[] listSchemas(String databaseXML) throws SOAPException {
		ListSchemasImpl worker = new ListSchemasImpl(databaseXML);
		perform(worker);
		return worker.getResult();	
	}

	public TableInfo[] listTableInfos(String databaseXML, String schema)
			throws SOAPException {
		// The schema string is passed through to narrow the table listing.
		ListTableInfosImpl worker = new ListTableInfosImpl(databaseXML, schema);
		perform(worker);
		return worker.getResult();
	}

	public LinkInfo[] listLinksWithTables(String databaseXML, String[] tables)
			throws SOAPException {
		// The tables array is passed through unchanged as the set to look up links for.
		ListLinksImpl worker = new ListLinksImpl(databaseXML, tables);
		perform(worker);
		return worker.getResult();
	}

	public ColumnInfo[] listColumnInfos(String databaseXML, String tableName)
			throws SOAPException {
		// The second constructor argument is fixed to null, so callers of this method cannot set
		// it; only databaseXML and tableName come from them.
		ListColumnsImpl worker = new ListColumnsImpl(databaseXML, null, tableName);
		perform(worker);
		return worker.getResult();
	}

	public void killProcess(String processId) throws SOAPException {
		KillProcessImpl worker = new KillProcessImpl(processId);
		perform(worker);
	}

	public void killTask(long taskId) throws SOAPException {
		// Tasks are addressed by a long id, while processes use String ids.
		KillTaskImpl worker = new KillTaskImpl(taskId);
		perform(worker);
	}

	public void stopProcess(String processId) throws SOAPException {
		StopProcessImpl worker = new StopProcessImpl(processId);
		perform(worker);
	}

	public String startProcess(String title) throws SOAPException {
		// Passing null for the id leaves the choice of id to the worker; startProcessWithID shares
		// this worker but supplies the caller's id.
		StartProcessImpl worker = new StartProcessImpl(title, null);
		perform(worker);
		return worker.getResult();	
	}

	public String startProcessWithID(String title, String id) throws SOAPException {
		// Same worker as startProcess, except that the caller's id is passed in place of null.
		StartProcessImpl worker = new StartProcessImpl(title, id);
		perform(worker);
		return worker.getResult();	
	}

	public int countProcesses() throws SOAPException {
		CountProcessesImpl worker = new CountProcessesImpl();
		perform(worker);
		// The count comes back from the worker as an int.
		return worker.getResult();	
	}

	public ProcessInfo[] listProcesses(String[] processIds)
			throws SOAPException {
		// The processIds array is passed through unchanged to choose which processes to list.
		ListProcessesImpl worker = new ListProcessesImpl(processIds);
		perform(worker);
		return worker.getResult();
	}

	public TaskInfo[] listTasks() throws SOAPException {
		ListTasksImpl worker = new ListTasksImpl();
		perform(worker);
		return worker.getResult();
	}

	public FunctionInfo[] listFunctions(String modelName) throws SOAPException {
		ListFunctionsImpl worker = new ListFunctionsImpl(modelName);
		perform(worker);
		return worker.getResult();
	}

	public int makeModelProductive(String modelName) throws SOAPException {
		// Returns the int that the worker produces for the model.
		MakeModelProductiveImpl worker = new MakeModelProductiveImpl(modelName);
		perform(worker);
		return worker.getResult();
	}

	public String[] listThreads() throws SOAPException {
		// Takes no arguments, as do listConnectionPools and listDatabaseFiles.
		ListThreadsImpl worker = new ListThreadsImpl();
		perform(worker);
		return worker.getResult();
	}

	public String[] listConnectionPools() throws SOAPException {
		ListConnectionPoolsImpl worker = new ListConnectionPoolsImpl();
		perform(worker);
		return worker.getResult();
	}

	public String[] listDatabaseFiles() throws SOAPException {
		ListDatabaseFilesImpl worker = new ListDatabaseFilesImpl();
		perform(worker);
		return worker.getResult();
	}

	public KeyInfo[] calcKeys(String processId, String modelName, String filter, String expression,
			int maxSize) throws SOAPException {
		// Delegates with a null textExpression, so calcKeys and calcKeysWithText share one path
		// and differ only in that argument.
		return calcKeysWithText(processId, modelName, filter, expression,
				null, maxSize);
	}

	public KeyInfo[] calcKeysWithText(String processId, String modelName, String filter, String expression,
			String textExpression, int maxSize) throws SOAPException {
		// All six values go to the worker in the order this method receives them.
		CalcKeysImpl worker = new CalcKeysImpl(processId, modelName, filter, expression, textExpression, maxSize);
		perform(worker);
		return worker.getResult();
	}

	@Override
	public ValueResult[] calcValues(String processId, String modelName, String filter,
			String[] expressions, int maxSize) throws SOAPException {
		// The expressions array is handed over whole, together with the filter and maxSize.
		CalcValuesImpl worker = new CalcValuesImpl(processId, modelName, filter, expressions, maxSize);
		perform(worker);
		return worker.getResult();
	}

	@Override
	public String setValue(String processId, String modelName, String coordinate, String value)
			throws SOAPException {
		// Returns the string result of the worker after it has run with the coordinate and value.
		SetValueImpl worker = new SetValueImpl(processId, modelName, coordinate, value);
		perform(worker);
		return worker.getResult();
	}

	@Override
	public long cacheQueryString(String requestString) throws SOAPException {
		// The returned long is the kind of id that getCachedQueryString takes.
		CacheQueryStringImpl worker = new CacheQueryStringImpl(requestString);
		perform(worker);
		return worker.getResult();
	}

	@Override
	public String getCachedQueryString(long id) throws SOAPException {
		// Looks up by a long id of the kind returned by cacheQueryString.
		GetCachedQueryStringImpl worker = new GetCachedQueryStringImpl(id);
		perform(worker);
		return worker.getResult();
	}

	@Override
	public long logMessage(long parent, int level, String message)
			throws SOAPException {
		// No worker and no perform here: the Node is built directly. The cast to byte keeps only
		// the low eight bits, so level 300 becomes 44 and values from -128 to 127 pass through
		// unchanged.
		Node node = new Node(null, parent, (byte)level, message);
		// The new node's id is returned to the caller as a long.
		return node.getId();
	}

	@Override
	public String buildBookmarkString(String model, String queryString) throws SOAPException {
		// Takes the same model and queryString arguments as rebuildBookmarkString but uses a
		// different worker.
		BuildBookmarkStringImpl worker = new BuildBookmarkStringImpl(model, queryString);
		perform(worker);
		return worker.getResult();
	}

	@Override
	public String rebuildBookmarkString(String model, String queryString) throws SOAPException {
		// Same arguments as buildBookmarkString; only the worker class differs.
		RebuildBookmarkStringImpl worker = new RebuildBookmarkStringImpl(model, queryString);
		perform(worker);
		return worker.getResult();
	}
	
}
