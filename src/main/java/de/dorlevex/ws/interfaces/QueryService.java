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
     * severity and createLogListener an int min, so they widen there without a cast. Callers refer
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
    public int    getBuild() throws SOAPException;
    
    public String[] listDatasources() throws SOAPException;
    public void clearDatabaseCache(String datasource) throws SOAPException;

    public String[] listCatalogs(String datasource) throws SOAPException;
    public String[] listSchemas(String catalog) throws SOAPException;
    
    public LinkInfo[] listLinksWithTables(String datasource, String tables[]) throws SOAPException;
    public TableInfo[] listTableInfos(String datasource, String pattern) throws SOAPException;
    public ColumnInfo[] listColumnInfos(String datasource, String table) throws SOAPException;
    
    public Row[] sqlQuery(String datasource, String query, int limit) throws SOAPException;
    public void  checkSQLExpression(String datasource, String expression, boolean adjust) throws SOAPException;
    public FunctionInfo[] listFunctions(String datasource) throws SOAPException;
    
    public ModelInfo[] listModels() throws SOAPException;
    public String getGlobalFilter(String model) throws SOAPException;
    public ModelInfo getModelInfoExt(String model, boolean status) throws SOAPException;
    public void startModel(String model) throws SOAPException;
    public void startModelSync(String model) throws SOAPException;
    public void stopModel(String model) throws SOAPException;
    public void checkModel(String catalog, String schema) throws SOAPException;
    public int makeModelProductive(String model) throws SOAPException;
    public void rebuildModel(String model) throws SOAPException;
    public void rebuildDimension(String model, String dimension) throws SOAPException;
    
    public void clearCaches(String model) throws SOAPException;
    public void clearCache(String model, String dimension) throws SOAPException;
    public void clearStores(String model) throws SOAPException;
    public void clearStore(String model, String dimension) throws SOAPException;

    public String[] getStoreLog(String model, String dimension) throws SOAPException;
    public void validateStore(String model, String dimension) throws SOAPException;
    
    public void rebuildStores(String model) throws SOAPException;
    /**
     * Takes an array of dimension names, while clearStore, getStoreLog and validateStore each take
     * a single dimension.
     */
    public void rebuildStore(String model, String[] dimensions) throws SOAPException;
    public void deletePersistentData(String model) throws SOAPException;
    
    public String buildBookmarkString(String model, String query) throws SOAPException;
    public String rebuildBookmarkString(String model, String bookmark) throws SOAPException;

    public DimensionInfo[] listDimensions(String model) throws SOAPException;
    public ExpressionInfo getExpressionInfo(String model, String expression) throws SOAPException;
    public KeyInfo[] calcKeys(String model, String dimension, String parent, String hierarchy, int level) throws SOAPException;
    public KeyInfo[] calcKeysWithText(String model, String dimension, String parent, String hierarchy, String language, int level) throws SOAPException;
    
    public ValueResult[] calcValues(String model, String query, String columns, String rows[], int flags) throws SOAPException; // CALC
    public String calcQuery(String model, String query, String xml, String language, String tags, String format) throws SOAPException; // EXECUTE
    public String setValue(String model, String expression, String value, String flag) throws SOAPException;
    
    /**
     * Returns a long id. getLogEntries and destroyLogListener each take a long listenerId.
     */
    public long createLogListener(int min, boolean connectionDetails) throws SOAPException;
    public void destroyLogListener(long listenerId) throws SOAPException;
    public LogEntry[] getLogEntries(long listenerId) throws SOAPException;
    public void logEvent(int type, String code, String level, String model, long duration, String data) throws SOAPException;
    public long logMessage(long type, int severity, String message) throws SOAPException;
    
    public int countProcesses() throws SOAPException;
    public ProcessInfo[] listProcesses(String adapterIDs[]) throws SOAPException;
    /**
     * Process ids are Strings here and in stopProcess and killProcess, but killTask takes a long
     * task id, so the two kinds of id are not interchangeable.
     */
    public String startProcessWithID(String adapterID, String processID) throws SOAPException;
    public String startProcess(String adapterID) throws SOAPException;
    public void   stopProcess(String processID) throws SOAPException;
    public void   killProcess(String processID) throws SOAPException;
    public TaskInfo[] listTasks() throws SOAPException;
    public void   killTask(long taskID) throws SOAPException;
    public String[] listThreads() throws SOAPException;
    
    public String[] listConnectionPools() throws SOAPException;
    public String[] listDatabaseFiles() throws SOAPException;
    
    /**
     * Returns a long id. getCachedQueryString takes a long queryId to get the string back.
     */
    public long   cacheQueryString(String queryString) throws SOAPException;
    public String getCachedQueryString(long queryId) throws SOAPException;
}
