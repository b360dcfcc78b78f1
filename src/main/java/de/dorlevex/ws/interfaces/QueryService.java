/*
 * Declares the calls a client makes to a remote query service over datasources, models, stores,
 * log listeners and server processes. Several calls return values of the type that other calls
 * take back as identifiers. startProcess and startProcessWithID return a String, which is the type
 * of the processId parameter of calcKeys, calcValues, calcQuery and setValue. createLogListener
 * returns the long that getLogEntries and destroyLogListener take, and cacheQueryString returns
 * the long that getCachedQueryString takes. Every method declares SOAPException.
 */
package de.dorlevex.ws.interfaces;

import de.dorlevex.soap.client.SOAPException;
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

public interface QueryService
{
    /**
     * Severity codes run from 0 (NONE) to 5 (TRACE). They are bytes, while logMessage takes an int
     * level and createLogListener an int serverity, so they widen there without a cast. Callers refer
     * to these names, so the SERVERITY spelling has to stay as it is.
     */
    public static final byte SERVERITY_NONE  = 0;
    public static final byte SERVERITY_ERROR = 1;
    public static final byte SERVERITY_WARN  = 2;
    public static final byte SERVERITY_INFO  = 3;
    public static final byte SERVERITY_DEBUG = 4;
    public static final byte SERVERITY_TRACE = 5;

    public void ping() throws SOAPException;
    public void keepAlive() throws SOAPException;

    public String getProduct() throws SOAPException;
    public String getVersion() throws SOAPException;
    /**
     * getBuild returns an int, while getProduct and getVersion return Strings.
     */
    public int    getBuild() throws SOAPException;
    
    public String[] listDatasources() throws SOAPException;
    public void clearDatabaseCache(String datasource) throws SOAPException;

    public String[] listCatalogs(String datasource) throws SOAPException;
    public String[] listSchemas(String datasource) throws SOAPException;
    
    /**
     * Takes its tables as an array, unlike listColumnInfos, which takes a single table.
     */
    public LinkInfo[] listLinksWithTables(String datasource, String tables[]) throws SOAPException;
    public TableInfo[] listTableInfos(String datasource, String schema) throws SOAPException;
    public ColumnInfo[] listColumnInfos(String datasource, String table) throws SOAPException;
    
    /**
     * sqlQuery returns its result as Row objects. checkSQLExpression returns nothing, so the
     * caller learns its outcome only from whether it throws a SOAPException.
     */
    public Row[] sqlQuery(String datasource, String query, int limit) throws SOAPException;
    public void  checkSQLExpression(String datasource, String expression, boolean execute) throws SOAPException;
    public FunctionInfo[] listFunctions(String model) throws SOAPException;
    
    public ModelInfo[] listModels() throws SOAPException;
    public String getGlobalFilter(String model) throws SOAPException;
    public ModelInfo getModelInfoExt(String model, boolean reload) throws SOAPException;
    /**
     * startModel and startModelSync have the same signature, taking only the model name and
     * returning nothing.
     */
    public void startModel(String model) throws SOAPException;
    public void startModelSync(String model) throws SOAPException;
    public void stopModel(String model) throws SOAPException;
    public void checkModel(String model, String xml) throws SOAPException;
    /**
     * The only model lifecycle call in this group that returns a value, an int.
     */
    public int makeModelProductive(String model) throws SOAPException;
    public void rebuildModel(String model) throws SOAPException;
    public void rebuildDimension(String model, String dimension) throws SOAPException;
    
    /**
     * Cache and store calls come in pairs: the plural form takes only the model, and the singular
     * form also names one cache or one store.
     */
    public void clearCaches(String model) throws SOAPException;
    public void clearCache(String model, String cache) throws SOAPException;
    public void clearStores(String model) throws SOAPException;
    public void clearStore(String model, String store) throws SOAPException;

    public String[] getStoreLog(String model, String store) throws SOAPException;
    public void validateStore(String model, String store) throws SOAPException;
    
    public void rebuildStores(String model) throws SOAPException;
    /**
     * Takes an array of store names, while clearStore, getStoreLog and validateStore each take
     * a single store.
     */
    public void rebuildStore(String model, String[] stores) throws SOAPException;
    public void deletePersistentData(String model) throws SOAPException;
    
    /**
     * buildBookmarkString starts from a query and rebuildBookmarkString from an existing bookmark;
     * both return the bookmark as a String.
     */
    public String buildBookmarkString(String model, String query) throws SOAPException;
    public String rebuildBookmarkString(String model, String bookmark) throws SOAPException;

    public DimensionInfo[] listDimensions(String model) throws SOAPException;
    public ExpressionInfo getExpressionInfo(String model, String expression) throws SOAPException;
    /**
     * calcKeysWithText adds a textExpression between expression and maxSize; apart from that, its
     * parameters come in the same order as those of calcKeys.
     */
    public KeyInfo[] calcKeys(String processId, String model, String filter, String expression, int maxSize) throws SOAPException;
    public KeyInfo[] calcKeysWithText(String processId, String model, String filter, String expression, String textExpression, int maxSize) throws SOAPException;
    
    /**
     * Takes several expressions as an array, where calcKeys takes a single one.
     */
    public ValueResult[] calcValues(String processId, String model, String filter, String expressions[], int maxSize) throws SOAPException; // CALC
    public String calcQuery(String processId, String model, String queryName, String queryXml, String queryString, String baseFolder) throws SOAPException; // EXECUTE
    public String setValue(String processId, String model, String coordinate, String value) throws SOAPException;
    
    /**
     * A listener created here is read with getLogEntries and released with destroyLogListener, and
     * both of those are keyed by the long returned here.
     */
    public long createLogListener(int serverity, boolean global) throws SOAPException;
    public void destroyLogListener(long listenerId) throws SOAPException;
    public LogEntry[] getLogEntries(long listenerId) throws SOAPException;
    public void logEvent(int event, String model, String query, String message, long duration, String errorMessage) throws SOAPException;
    /**
     * Returns a long, the same type as its parent argument.
     */
    public long logMessage(long parent, int level, String message) throws SOAPException;
    
    public int countProcesses() throws SOAPException;
    /**
     * Takes an array of process IDs, while stopProcess and killProcess each take a single one.
     */
    public ProcessInfo[] listProcesses(String processIDs[]) throws SOAPException;
    public String startProcessWithID(String title, String processID) throws SOAPException;
    public String startProcess(String title) throws SOAPException;
    public void   stopProcess(String processID) throws SOAPException;
    public void   killProcess(String processID) throws SOAPException;
    public TaskInfo[] listTasks() throws SOAPException;
    /**
     * killTask takes a long ID while killProcess takes a String, so task IDs and process IDs are
     * not interchangeable at the type level.
     */
    public void   killTask(long taskID) throws SOAPException;
    public String[] listThreads() throws SOAPException;
    
    public String[] listConnectionPools() throws SOAPException;
    public String[] listDatabaseFiles() throws SOAPException;
    
    public long   cacheQueryString(String queryString) throws SOAPException;
    public String getCachedQueryString(long queryId) throws SOAPException;
}
