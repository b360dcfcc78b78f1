/*
 * Forwards every query-service operation as a named SOAP request through the inherited SOAPClient
 * machinery and turns each reply into a Java value. Each method first gets the runtime Class of
 * every argument and of the expected result, caching it in a static field shared by all instances.
 * It then calls send with the operation name followed by alternating Class/value pairs in
 * parameter order. The reply goes to the inherited parser that fits the return type: parseError
 * for void methods, parseString, parseInt, parseLong, parseStringArray, or
 * parseObject/parseObjectArray given the data class. Apart from those Class caches, no state is
 * kept here; ids returned by one call are plain values the caller passes back to others.
 */
package de.dorlevex.ws.clients;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.soap.client.SOAPClient;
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
import de.dorlevex.ws.data.SQLFunctionInfo;
import de.dorlevex.ws.data.TableInfo;
import de.dorlevex.ws.data.TaskInfo;
import de.dorlevex.ws.data.ValueResult;
import de.dorlevex.ws.interfaces.QueryService;

import java.io.IOException;

/**
 * Each public method maps one interface call onto one remote operation of the same name. The Java
 * method name and the string given to send match in every method here.
 */
public class QueryServiceImpl extends SOAPClient implements QueryService {
  /**
   * The WSDL location is built by appending a fixed path to the given base. A base ending in /app
   * becomes /app/services/QueryService.wsdl; a base with a trailing slash gives a doubled slash,
   * since nothing normalizes it. An IOException from the superclass constructor propagates
   * unchanged.
   */
  public QueryServiceImpl(String url, String user, String password) throws IOException {
    super(url + "/services/QueryService.wsdl", user, password);
  }
  /**
   * Builds the same WSDL location as the three-argument constructor and also hands the given
   * Cookies object to the superclass constructor.
   */
  public QueryServiceImpl(String url, String user, String password, Cookies cookies) throws IOException {
    super(url + "/services/QueryService.wsdl", user, password, cookies);
  }
  
  /**
   * Lazily filled Class caches, all null at class load. Each is set the first time any method
   * needs that type, and then reused by every method and every instance. For example, stringClass
   * is filled by whichever String-taking call runs first.
   */
  static Class modelInfoClass;
  static Class integerClass;
  static Class booleanClass;
  static Class longClass;
  static Class logEntryClass;
  static Class stringClass;
  static Class expressionInfoClass;
  static Class columnInfoClass;
  static Class dimensionInfoClass;
  static Class functionInfoClass;
  static Class sqlFunctionInfoClass;
  static Class linkInfoClass;
  /**
   * Holds the Class for String[], looked up by its JVM binary name "[Ljava.lang.String;" because
   * Class.forName takes binary names for array types.
   */
  static Class stringArrayClass;
  static Class processInfoClass;
  static Class taskInfoClass;
  static Class tableInfoClass;
  static Class rowClass;
  static Class keyInfoClass;
  static Class valueResultClass;

  /**
   * Takes no arguments, so send gets only the operation name. The reply is passed only to
   * parseError, and nothing is returned.
   */
  public void ping() throws SOAPException {
    parseError(send("ping"));
  }
  /**
   * Same shape as ping: the name alone goes out, and the reply is only passed to parseError.
   */
  public void keepAlive() throws SOAPException {
    parseError(send("keepAlive"));
  }
  /**
   * No arguments go out; parseString converts the reply into the returned String.
   */
  public String getProduct() throws SOAPException {
    return parseString(send("getProduct"));
  }
  public String getVersion() throws SOAPException {
    return parseString(send("getVersion"));
  }
  /**
   * The reply is read as an int through parseInt. No argument Class lookup is needed because
   * nothing is sent besides the name.
   */
  public int getBuild() throws SOAPException {
    return parseInt(send("getBuild"));
  }
  /**
   * The element Class is resolved before sending because parseObjectArray needs it to know what
   * kind of objects to build. The cast to ModelInfo[] depends on parseObjectArray returning an
   * array of that element type.
   */
  public ModelInfo[] listModels() throws SOAPException {
    Class elementClass = modelInfoClass;
    if (elementClass == null) {
      try {
        // Class.forName is used by name rather than a class literal, so the type is loaded only
        // when this method first runs.
        elementClass = Class.forName("de.dorlevex.ws.data.ModelInfo");
      } catch (ClassNotFoundException e) {
        // A ClassNotFoundException is rethrown as NoClassDefFoundError, an Error, so it escapes
        // the declared SOAPException clause. Only the message is carried over, not the original
        // exception as cause.
        throw new NoClassDefFoundError(e.getMessage());
      }
      // The cache is written only after a successful lookup. A failed lookup leaves the field
      // null, so the next call tries again.
      modelInfoClass = elementClass;
    }
    return (ModelInfo[]) parseObjectArray(elementClass, send("listModels"));
  }
  /**
   * Sends two typed pairs, Integer then Boolean, and reads the reply as a long through parseLong.
   * The parameter name serverity is kept as declared.
   */
  public long createLogListener(int serverity, boolean global) throws SOAPException {
    Class serverityClass = integerClass;
    if (serverityClass == null) {
      try {
        serverityClass = Class.forName("java.lang.Integer");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      integerClass = serverityClass;
    }
    // Primitives are boxed because send takes objects; for example, serverity 3 travels as Integer
    // 3 paired with the Integer Class resolved just above.
    Integer serverityValue = new Integer(serverity);
    Class globalClass = booleanClass;
    if (globalClass == null) {
      try {
        globalClass = Class.forName("java.lang.Boolean");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      booleanClass = globalClass;
    }
    // The Boolean is boxed inline inside the send call. The pairs must stay in this order because
    // the position of each pair is the only thing that ties a value to its parameter.
    return parseLong(send("createLogListener", serverityClass, serverityValue, globalClass, new Boolean(global)));
  }
  /**
   * The long id is boxed into a Long and paired with the cached Long Class. The reply is only
   * passed to parseError.
   */
  public void destroyLogListener(long logId) throws SOAPException {
    Class logIdClass = longClass;
    if (logIdClass == null) {
      try {
        logIdClass = Class.forName("java.lang.Long");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      longClass = logIdClass;
    }
    parseError(send("destroyLogListener", logIdClass, new Long(logId)));
  }
  /**
   * Resolves two Classes: LogEntry for decoding the reply array and Long for the argument. The
   * order of these lookups does not matter; only the order of pairs inside send shapes the
   * request.
   */
  public LogEntry[] getLogEntries(long logId) throws SOAPException {
    Class elementClass = logEntryClass;
    if (elementClass == null) {
      try {
        elementClass = Class.forName("de.dorlevex.ws.data.LogEntry");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      logEntryClass = elementClass;
    }
    // Shares longClass with destroyLogListener, logMessage, killTask and the other long-taking
    // methods. Whichever of them runs first fills it.
    Class logIdClass = longClass;
    if (logIdClass == null) {
      try {
        logIdClass = Class.forName("java.lang.Long");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      longClass = logIdClass;
    }
    return (LogEntry[]) parseObjectArray(elementClass, send("getLogEntries", logIdClass, new Long(logId)));
  }
  /**
   * Sends six typed pairs in parameter order: Integer, three Strings, Long, String. After the
   * first lookup fills stringClass, the later String checks in this method only read the cache.
   */
  public void logEvent(int event, String model, String query, String message, long duration, String errorMessage) throws SOAPException {
    Class eventClass = integerClass;
    if (eventClass == null) {
      try {
        eventClass = Class.forName("java.lang.Integer");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      integerClass = eventClass;
    }
    Integer eventValue = new Integer(event);
    // A null String argument is still paired with the String Class, so the type list sent stays
    // complete even when a value is absent.
    Class modelClass = stringClass;
    if (modelClass == null) {
      try {
        modelClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelClass;
    }
    Class queryClass = stringClass;
    if (queryClass == null) {
      try {
        queryClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = queryClass;
    }
    Class messageClass = stringClass;
    if (messageClass == null) {
      try {
        messageClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = messageClass;
    }
    Class durationClass = longClass;
    if (durationClass == null) {
      try {
        durationClass = Class.forName("java.lang.Long");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      longClass = durationClass;
    }
    // duration is boxed to a Long here, before the errorMessage Class lookup, but it is not sent
    // until the final call.
    Long durationValue = new Long(duration);
    Class errorMessageClass = stringClass;
    if (errorMessageClass == null) {
      try {
        errorMessageClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = errorMessageClass;
    }
    // All six values go out in one request, and the reply is only passed to parseError. Swapping
    // two of the String values would not be caught at compile time because their paired types are
    // identical.
    parseError(send("logEvent", eventClass, eventValue, modelClass, model, queryClass, query, messageClass, message, durationClass, durationValue, errorMessageClass, errorMessage));
  }
  /**
   * Sends a Long, an Integer and a String in that order, and returns the long that parseLong reads
   * from the reply.
   */
  public long logMessage(long parent, int level, String message) throws SOAPException {
    Class parentClass = longClass;
    if (parentClass == null) {
      try {
        parentClass = Class.forName("java.lang.Long");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      longClass = parentClass;
    }
    // parent is boxed up front so the final send call only lists objects.
    Long parentValue = new Long(parent);
    Class levelClass = integerClass;
    if (levelClass == null) {
      try {
        levelClass = Class.forName("java.lang.Integer");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      integerClass = levelClass;
    }
    Integer levelValue = new Integer(level);
    Class messageClass = stringClass;
    if (messageClass == null) {
      try {
        messageClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = messageClass;
    }
    // The long returned here comes from the remote side's reply, not from anything computed
    // locally.
    return parseLong(send("logMessage", parentClass, parentValue, levelClass, levelValue, messageClass, message));
  }
  /**
   * A process is addressed by a String id, while killTask below addresses a task by a long. Mixing
   * up the two id kinds would change the paired type that is sent.
   */
  public void killProcess(String processId) throws SOAPException {
    Class processIdClass = stringClass;
    if (processIdClass == null) {
      try {
        processIdClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = processIdClass;
    }
    parseError(send("killProcess", processIdClass, processId));
  }
  /**
   * The task id is boxed to Long inline and paired with longClass. The reply is only passed to
   * parseError.
   */
  public void killTask(long taskId) throws SOAPException {
    Class taskIdClass = longClass;
    if (taskIdClass == null) {
      try {
        taskIdClass = Class.forName("java.lang.Long");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      longClass = taskIdClass;
    }
    parseError(send("killTask", taskIdClass, new Long(taskId)));
  }
  /**
   * Same single String pair as killProcess, sent under a different operation name.
   */
  public void stopProcess(String processId) throws SOAPException {
    Class processIdClass = stringClass;
    if (processIdClass == null) {
      try {
        processIdClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = processIdClass;
    }
    parseError(send("stopProcess", processIdClass, processId));
  }
  /**
   * Sends the title as one String pair and returns the String that parseString reads from the
   * reply.
   */
  public String startProcess(String title) throws SOAPException {
    Class titleClass = stringClass;
    if (titleClass == null) {
      try {
        titleClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = titleClass;
    }
    return parseString(send("startProcess", titleClass, title));
  }
  /**
   * Adds a caller-supplied id as a second String pair after the title. Otherwise the method is
   * identical to startProcess.
   */
  public String startProcessWithID(String title, String id) throws SOAPException {
    Class titleClass = stringClass;
    if (titleClass == null) {
      try {
        titleClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = titleClass;
    }
    Class idClass = stringClass;
    if (idClass == null) {
      try {
        idClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = idClass;
    }
    return parseString(send("startProcessWithID", titleClass, title, idClass, id));
  }
  /**
   * Sends six String pairs and returns the reply read by parseString. All six share the single
   * stringClass cache, so only the first lookup in a fresh class ever calls Class.forName.
   */
  public String calcQuery(String processId, String model, String name, String queryXml, String queryString, String baseFolder) throws SOAPException {
    Class processIdClass = stringClass;
    if (processIdClass == null) {
      try {
        processIdClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = processIdClass;
    }
    Class modelClass = stringClass;
    if (modelClass == null) {
      try {
        modelClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelClass;
    }
    Class nameClass = stringClass;
    if (nameClass == null) {
      try {
        nameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = nameClass;
    }
    Class queryXmlClass = stringClass;
    if (queryXmlClass == null) {
      try {
        queryXmlClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = queryXmlClass;
    }
    Class queryStringClass = stringClass;
    if (queryStringClass == null) {
      try {
        queryStringClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = queryStringClass;
    }
    Class baseFolderClass = stringClass;
    if (baseFolderClass == null) {
      try {
        baseFolderClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = baseFolderClass;
    }
    // The pair order is processId, model, name, queryXml, queryString, baseFolder. The arguments
    // are positional, so the remote operation sees them only in this order.
    return parseString(send("calcQuery", processIdClass, processId, modelClass, model, nameClass, name, queryXmlClass, queryXml, queryStringClass, queryString, baseFolderClass, baseFolder));
  }
  /**
   * Sends the model name and its XML as two String pairs. The reply is only passed to parseError,
   * and nothing is returned.
   */
  public void checkModel(String modelName, String xml) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    Class xmlClass = stringClass;
    if (xmlClass == null) {
      try {
        xmlClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = xmlClass;
    }
    parseError(send("checkModel", modelNameClass, modelName, xmlClass, xml));
  }
  /**
   * Resolves ExpressionInfo as the result type for parseObject, which decodes a single object
   * rather than an array. The cast relies on parseObject returning an instance of that Class.
   */
  public ExpressionInfo getExpressionInfo(String modelName, String expression) throws SOAPException {
    Class resultClass = expressionInfoClass;
    if (resultClass == null) {
      try {
        resultClass = Class.forName("de.dorlevex.ws.data.ExpressionInfo");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      expressionInfoClass = resultClass;
    }
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    Class expressionClass = stringClass;
    if (expressionClass == null) {
      try {
        expressionClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = expressionClass;
    }
    // Both the result Class and the argument Classes must be resolved before this call, because
    // send and parseObject take them as inputs.
    return (ExpressionInfo) parseObject(resultClass, send("getExpressionInfo", modelNameClass, modelName, expressionClass, expression));
  }
  /**
   * Same two String pairs as getExpressionInfo, but the reply is read as a plain String instead of
   * a decoded object.
   */
  public String optimizeExpression(String modelName, String expression) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    Class expressionClass = stringClass;
    if (expressionClass == null) {
      try {
        expressionClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = expressionClass;
    }
    return parseString(send("optimizeExpression", modelNameClass, modelName, expressionClass, expression));
  }
  /**
   * Sends two Strings and a Boolean; execute is boxed inline. The reply is only passed to
   * parseError.
   */
  public void checkSQLExpression(String databaseXML, String expression, boolean execute) throws SOAPException {
    Class databaseXMLClass = stringClass;
    if (databaseXMLClass == null) {
      try {
        databaseXMLClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = databaseXMLClass;
    }
    Class expressionClass = stringClass;
    if (expressionClass == null) {
      try {
        expressionClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = expressionClass;
    }
    Class executeClass = booleanClass;
    if (executeClass == null) {
      try {
        executeClass = Class.forName("java.lang.Boolean");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      booleanClass = executeClass;
    }
    // booleanClass is shared with createLogListener and getModelInfoExt.
    parseError(send("checkSQLExpression", databaseXMLClass, databaseXML, expressionClass, expression, executeClass, new Boolean(execute)));
  }
  /**
   * Names both the model and the one cache to clear. clearCaches below sends only the model.
   */
  public void clearCache(String modelName, String cacheName) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    Class cacheNameClass = stringClass;
    if (cacheNameClass == null) {
      try {
        cacheNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = cacheNameClass;
    }
    parseError(send("clearCache", modelNameClass, modelName, cacheNameClass, cacheName));
  }
  /**
   * Single String pair for the model name, under the operation name clearCaches.
   */
  public void clearCaches(String modelName) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    parseError(send("clearCaches", modelNameClass, modelName));
  }
  /**
   * Model plus store name as two String pairs. clearStores below omits the store.
   */
  public void clearStore(String modelName, String storeName) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    Class storeNameClass = stringClass;
    if (storeNameClass == null) {
      try {
        storeNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = storeNameClass;
    }
    parseError(send("clearStore", modelNameClass, modelName, storeNameClass, storeName));
  }
  /**
   * Single model-name pair, with the reply only passed to parseError.
   */
  public void clearStores(String modelName) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    parseError(send("clearStores", modelNameClass, modelName));
  }
  /**
   * No arguments; the count comes back through parseInt.
   */
  public int countProcesses() throws SOAPException {
    return parseInt(send("countProcesses"));
  }
  /**
   * One String pair for the model name. The reply is only passed to parseError, so nothing about
   * the deleted data is returned.
   */
  public void deletePersistentData(String modelName) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    parseError(send("deletePersistentData", modelNameClass, modelName));
  }
  /**
   * The database XML goes out as a single String pair, and the reply is returned as an unparsed
   * String.
   */
  public String getCubeViewMetadata(String databaseXML) throws SOAPException {
    Class databaseXMLClass = stringClass;
    if (databaseXMLClass == null) {
      try {
        databaseXMLClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = databaseXMLClass;
    }
    return parseString(send("getCubeViewMetadata", databaseXMLClass, databaseXML));
  }
  /**
   * Same argument shape as getCubeViewMetadata; the reply is only passed to parseError.
   */
  public void clearDatabaseCache(String databaseXML) throws SOAPException {
    Class databaseXMLClass = stringClass;
    if (databaseXMLClass == null) {
      try {
        databaseXMLClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = databaseXMLClass;
    }
    parseError(send("clearDatabaseCache", databaseXMLClass, databaseXML));
  }
  /**
   * parseStringArray turns the reply into a String[]. No element Class is needed, unlike the
   * parseObjectArray calls.
   */
  public String[] listCatalogs(String databaseXML) throws SOAPException {
    Class databaseXMLClass = stringClass;
    if (databaseXMLClass == null) {
      try {
        databaseXMLClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = databaseXMLClass;
    }
    return parseStringArray(send("listCatalogs", databaseXMLClass, databaseXML));
  }
  /**
   * Resolves ColumnInfo for the reply array and two String Classes for the arguments. The database
   * XML precedes the table name in the request.
   */
  public ColumnInfo[] listColumnInfos(String databaseXML, String tableName) throws SOAPException {
    Class elementClass = columnInfoClass;
    if (elementClass == null) {
      try {
        elementClass = Class.forName("de.dorlevex.ws.data.ColumnInfo");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      columnInfoClass = elementClass;
    }
    Class databaseXMLClass = stringClass;
    if (databaseXMLClass == null) {
      try {
        databaseXMLClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = databaseXMLClass;
    }
    Class tableNameClass = stringClass;
    if (tableNameClass == null) {
      try {
        tableNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = tableNameClass;
    }
    return (ColumnInfo[]) parseObjectArray(elementClass, send("listColumnInfos", databaseXMLClass, databaseXML, tableNameClass, tableName));
  }
  /**
   * No arguments; the names come back through parseStringArray.
   */
  public String[] listDatasources() throws SOAPException {
    return parseStringArray(send("listDatasources"));
  }
  /**
   * DimensionInfo is the element type given to parseObjectArray, and the model name is the only
   * argument.
   */
  public DimensionInfo[] listDimensions(String modelName) throws SOAPException {
    Class elementClass = dimensionInfoClass;
    if (elementClass == null) {
      try {
        elementClass = Class.forName("de.dorlevex.ws.data.DimensionInfo");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      dimensionInfoClass = elementClass;
    }
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    return (DimensionInfo[]) parseObjectArray(elementClass, send("listDimensions", modelNameClass, modelName));
  }
  /**
   * Same pattern as listDimensions, with FunctionInfo as the element type and functionInfoClass as
   * its cache.
   */
  public FunctionInfo[] listFunctions(String modelName) throws SOAPException {
    Class elementClass = functionInfoClass;
    if (elementClass == null) {
      try {
        elementClass = Class.forName("de.dorlevex.ws.data.FunctionInfo");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      functionInfoClass = elementClass;
    }
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    return (FunctionInfo[]) parseObjectArray(elementClass, send("listFunctions", modelNameClass, modelName));
  }
  /**
   * Keyed by database XML rather than by a model name; the reply array holds SQLFunctionInfo
   * elements.
   */
  public SQLFunctionInfo[] listSQLFunctions(String databaseXML) throws SOAPException {
    Class elementClass = sqlFunctionInfoClass;
    if (elementClass == null) {
      try {
        elementClass = Class.forName("de.dorlevex.ws.data.SQLFunctionInfo");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      sqlFunctionInfoClass = elementClass;
    }
    Class databaseXMLClass = stringClass;
    if (databaseXMLClass == null) {
      try {
        databaseXMLClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = databaseXMLClass;
    }
    return (SQLFunctionInfo[]) parseObjectArray(elementClass, send("listSQLFunctions", databaseXMLClass, databaseXML));
  }
  /**
   * The tables array is sent whole as one value paired with the String[] Class, not as separate
   * String pairs.
   */
  public LinkInfo[] listLinksWithTables(String databaseXML, String[] tables) throws SOAPException {
    Class elementClass = linkInfoClass;
    if (elementClass == null) {
      try {
        elementClass = Class.forName("de.dorlevex.ws.data.LinkInfo");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      linkInfoClass = elementClass;
    }
    Class databaseXMLClass = stringClass;
    if (databaseXMLClass == null) {
      try {
        databaseXMLClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = databaseXMLClass;
    }
    // stringArrayClass is shared with listProcesses, rebuildStore and calcValues, so the
    // binary-name lookup happens at most once after a successful load.
    Class tablesClass = stringArrayClass;
    if (tablesClass == null) {
      try {
        tablesClass = Class.forName("[Ljava.lang.String;");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringArrayClass = tablesClass;
    }
    return (LinkInfo[]) parseObjectArray(elementClass, send("listLinksWithTables", databaseXMLClass, databaseXML, tablesClass, tables));
  }
  /**
   * Sends the requested ids as one String[] pair and decodes ProcessInfo elements from the reply.
   */
  public ProcessInfo[] listProcesses(String[] processIds) throws SOAPException {
    Class elementClass = processInfoClass;
    if (elementClass == null) {
      try {
        elementClass = Class.forName("de.dorlevex.ws.data.ProcessInfo");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      processInfoClass = elementClass;
    }
    Class processIdsClass = stringArrayClass;
    if (processIdsClass == null) {
      try {
        processIdsClass = Class.forName("[Ljava.lang.String;");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringArrayClass = processIdsClass;
    }
    return (ProcessInfo[]) parseObjectArray(elementClass, send("listProcesses", processIdsClass, processIds));
  }
  /**
   * No arguments, so only the TaskInfo element Class has to be resolved before sending.
   */
  public TaskInfo[] listTasks() throws SOAPException {
    Class elementClass = taskInfoClass;
    if (elementClass == null) {
      try {
        elementClass = Class.forName("de.dorlevex.ws.data.TaskInfo");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      taskInfoClass = elementClass;
    }
    return (TaskInfo[]) parseObjectArray(elementClass, send("listTasks"));
  }
  /**
   * Same shape as listCatalogs: one String pair out, a String[] back through parseStringArray.
   */
  public String[] listSchemas(String databaseXML) throws SOAPException {
    Class databaseXMLClass = stringClass;
    if (databaseXMLClass == null) {
      try {
        databaseXMLClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = databaseXMLClass;
    }
    return parseStringArray(send("listSchemas", databaseXMLClass, databaseXML));
  }
  /**
   * The schema pair follows the database XML pair, and the reply decodes into TableInfo elements.
   */
  public TableInfo[] listTableInfos(String databaseXML, String schema) throws SOAPException {
    Class elementClass = tableInfoClass;
    if (elementClass == null) {
      try {
        elementClass = Class.forName("de.dorlevex.ws.data.TableInfo");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      tableInfoClass = elementClass;
    }
    Class databaseXMLClass = stringClass;
    if (databaseXMLClass == null) {
      try {
        databaseXMLClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = databaseXMLClass;
    }
    Class schemaClass = stringClass;
    if (schemaClass == null) {
      try {
        schemaClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = schemaClass;
    }
    return (TableInfo[]) parseObjectArray(elementClass, send("listTableInfos", databaseXMLClass, databaseXML, schemaClass, schema));
  }
  /**
   * startModel and startModelSync below send identical arguments and differ only in the operation
   * name.
   */
  public void startModel(String modelName) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    parseError(send("startModel", modelNameClass, modelName));
  }
  /**
   * The same single model-name pair as startModel, sent under the name startModelSync.
   */
  public void startModelSync(String modelName) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    parseError(send("startModelSync", modelNameClass, modelName));
  }
  /**
   * Unlike the other model-lifecycle calls, the reply is read as an int through parseInt and
   * returned.
   */
  public int makeModelProductive(String modelName) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    return parseInt(send("makeModelProductive", modelNameClass, modelName));
  }
  /**
   * The model name and dimension go out as two String pairs, and the reply is only passed to
   * parseError.
   */
  public void rebuildDimension(String modelName, String dimension) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    Class dimensionClass = stringClass;
    if (dimensionClass == null) {
      try {
        dimensionClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = dimensionClass;
    }
    parseError(send("rebuildDimension", modelNameClass, modelName, dimensionClass, dimension));
  }
  /**
   * Single String pair for the model name, sent under rebuildModel.
   */
  public void rebuildModel(String modelName) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    parseError(send("rebuildModel", modelNameClass, modelName));
  }
  /**
   * Same single-pair shape as rebuildModel. rebuildStore below targets named stores instead of
   * passing only the model.
   */
  public void rebuildStores(String modelName) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    parseError(send("rebuildStores", modelNameClass, modelName));
  }
  /**
   * The store names travel as one String[] value after the model-name pair.
   */
  public void rebuildStore(String modelName, String[] storeNames) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    Class storeNamesClass = stringArrayClass;
    if (storeNamesClass == null) {
      try {
        storeNamesClass = Class.forName("[Ljava.lang.String;");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringArrayClass = storeNamesClass;
    }
    parseError(send("rebuildStore", modelNameClass, modelName, storeNamesClass, storeNames));
  }
  /**
   * Sends model and store names and returns the reply as a String[] through parseStringArray.
   */
  public String[] getStoreLog(String modelName, String storeName) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    Class storeNameClass = stringClass;
    if (storeNameClass == null) {
      try {
        storeNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = storeNameClass;
    }
    return parseStringArray(send("getStoreLog", modelNameClass, modelName, storeNameClass, storeName));
  }
  /**
   * Same two pairs as getStoreLog, but the reply is only passed to parseError and nothing is
   * returned.
   */
  public void validateStore(String modelName, String storeName) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    Class storeNameClass = stringClass;
    if (storeNameClass == null) {
      try {
        storeNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = storeNameClass;
    }
    parseError(send("validateStore", modelNameClass, modelName, storeNameClass, storeName));
  }
  /**
   * Resolves Row for the reply array plus String, String and Integer for the arguments. maxSize is
   * boxed inline as the final pair.
   */
  public Row[] sqlQuery(String databaseXML, String query, int maxSize) throws SOAPException {
    Class elementClass = rowClass;
    if (elementClass == null) {
      try {
        elementClass = Class.forName("de.dorlevex.ws.data.Row");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      rowClass = elementClass;
    }
    Class databaseXMLClass = stringClass;
    if (databaseXMLClass == null) {
      try {
        databaseXMLClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = databaseXMLClass;
    }
    Class queryClass = stringClass;
    if (queryClass == null) {
      try {
        queryClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = queryClass;
    }
    Class maxSizeClass = integerClass;
    if (maxSizeClass == null) {
      try {
        maxSizeClass = Class.forName("java.lang.Integer");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      integerClass = maxSizeClass;
    }
    return (Row[]) parseObjectArray(elementClass, send("sqlQuery", databaseXMLClass, databaseXML, queryClass, query, maxSizeClass, new Integer(maxSize)));
  }
  /**
   * Single model-name pair, with the reply only passed to parseError, matching the shape of
   * startModel.
   */
  public void stopModel(String modelName) throws SOAPException {
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    parseError(send("stopModel", modelNameClass, modelName));
  }
  /**
   * listThreads, listConnectionPools and listDatabaseFiles all send only a name and decode a
   * String[] reply.
   */
  public String[] listThreads() throws SOAPException {
    return parseStringArray(send("listThreads"));
  }
  public String[] listConnectionPools() throws SOAPException {
    return parseStringArray(send("listConnectionPools"));
  }
  public String[] listDatabaseFiles() throws SOAPException {
    return parseStringArray(send("listDatabaseFiles"));
  }
  /**
   * Sends four String pairs and a boxed Integer, and decodes KeyInfo elements. keyInfoClass is
   * shared with calcKeysWithText.
   */
  public KeyInfo[] calcKeys(String processId, String model, String filter, String expression, int maxSize) throws SOAPException {
    Class elementClass = keyInfoClass;
    if (elementClass == null) {
      try {
        elementClass = Class.forName("de.dorlevex.ws.data.KeyInfo");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      keyInfoClass = elementClass;
    }
    Class processIdClass = stringClass;
    if (processIdClass == null) {
      try {
        processIdClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = processIdClass;
    }
    Class modelClass = stringClass;
    if (modelClass == null) {
      try {
        modelClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelClass;
    }
    Class filterClass = stringClass;
    if (filterClass == null) {
      try {
        filterClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = filterClass;
    }
    Class expressionClass = stringClass;
    if (expressionClass == null) {
      try {
        expressionClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = expressionClass;
    }
    Class maxSizeClass = integerClass;
    if (maxSizeClass == null) {
      try {
        maxSizeClass = Class.forName("java.lang.Integer");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      integerClass = maxSizeClass;
    }
    // maxSize is boxed into an Integer inside the call; for example, 100 travels as Integer 100
    // paired with the Integer Class.
    return (KeyInfo[]) parseObjectArray(elementClass, send("calcKeys", processIdClass, processId, modelClass, model, filterClass, filter, expressionClass, expression, maxSizeClass, new Integer(maxSize)));
  }
  /**
   * Identical to calcKeys except that textExpression is inserted as a fifth String pair, before
   * maxSize.
   */
  public KeyInfo[] calcKeysWithText(String processId, String model, String filter, String expression, String textExpression, int maxSize) throws SOAPException {
    Class elementClass = keyInfoClass;
    if (elementClass == null) {
      try {
        elementClass = Class.forName("de.dorlevex.ws.data.KeyInfo");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      keyInfoClass = elementClass;
    }
    Class processIdClass = stringClass;
    if (processIdClass == null) {
      try {
        processIdClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = processIdClass;
    }
    Class modelClass = stringClass;
    if (modelClass == null) {
      try {
        modelClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelClass;
    }
    Class filterClass = stringClass;
    if (filterClass == null) {
      try {
        filterClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = filterClass;
    }
    Class expressionClass = stringClass;
    if (expressionClass == null) {
      try {
        expressionClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = expressionClass;
    }
    Class textExpressionClass = stringClass;
    if (textExpressionClass == null) {
      try {
        textExpressionClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = textExpressionClass;
    }
    Class maxSizeClass = integerClass;
    if (maxSizeClass == null) {
      try {
        maxSizeClass = Class.forName("java.lang.Integer");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      integerClass = maxSizeClass;
    }
    // Pairs go out in the order processId, model, filter, expression, textExpression, maxSize, and
    // must stay aligned with that order.
    return (KeyInfo[]) parseObjectArray(elementClass, send("calcKeysWithText", processIdClass, processId, modelClass, model, filterClass, filter, expressionClass, expression, textExpressionClass, textExpression, maxSizeClass, new Integer(maxSize)));
  }
  /**
   * Mixes scalar Strings with a String[] of expressions sent as a single value. The reply decodes
   * into ValueResult elements.
   */
  public ValueResult[] calcValues(String processId, String model, String filter, String[] expressions, int maxSize) throws SOAPException {
    Class elementClass = valueResultClass;
    if (elementClass == null) {
      try {
        elementClass = Class.forName("de.dorlevex.ws.data.ValueResult");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      valueResultClass = elementClass;
    }
    Class processIdClass = stringClass;
    if (processIdClass == null) {
      try {
        processIdClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = processIdClass;
    }
    Class modelClass = stringClass;
    if (modelClass == null) {
      try {
        modelClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelClass;
    }
    Class filterClass = stringClass;
    if (filterClass == null) {
      try {
        filterClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = filterClass;
    }
    Class expressionsClass = stringArrayClass;
    if (expressionsClass == null) {
      try {
        expressionsClass = Class.forName("[Ljava.lang.String;");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringArrayClass = expressionsClass;
    }
    Class maxSizeClass = integerClass;
    if (maxSizeClass == null) {
      try {
        maxSizeClass = Class.forName("java.lang.Integer");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      integerClass = maxSizeClass;
    }
    // Five pairs are sent: three Strings, the expressions array typed as String[], and a boxed
    // Integer limit.
    return (ValueResult[]) parseObjectArray(elementClass, send("calcValues", processIdClass, processId, modelClass, model, filterClass, filter, expressionsClass, expressions, maxSizeClass, new Integer(maxSize)));
  }
  /**
   * Sends four String pairs and returns the reply String. coordinate and value are both plain
   * Strings, so their order in the call decides which is which.
   */
  public String setValue(String processId, String model, String coordinate, String value) throws SOAPException {
    Class processIdClass = stringClass;
    if (processIdClass == null) {
      try {
        processIdClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = processIdClass;
    }
    Class modelClass = stringClass;
    if (modelClass == null) {
      try {
        modelClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelClass;
    }
    Class coordinateClass = stringClass;
    if (coordinateClass == null) {
      try {
        coordinateClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = coordinateClass;
    }
    Class valueClass = stringClass;
    if (valueClass == null) {
      try {
        valueClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = valueClass;
    }
    return parseString(send("setValue", processIdClass, processId, modelClass, model, coordinateClass, coordinate, valueClass, value));
  }
  /**
   * Sends the request string and returns the long that parseLong reads from the reply.
   * getCachedQueryString below takes a long id as its argument.
   */
  public long cacheQueryString(String requestString) throws SOAPException {
    Class requestStringClass = stringClass;
    if (requestStringClass == null) {
      try {
        requestStringClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = requestStringClass;
    }
    return parseLong(send("cacheQueryString", requestStringClass, requestString));
  }
  /**
   * The id is boxed to a Long inline; the reply comes back as a String through parseString.
   */
  public String getCachedQueryString(long id) throws SOAPException {
    Class idClass = longClass;
    if (idClass == null) {
      try {
        idClass = Class.forName("java.lang.Long");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      longClass = idClass;
    }
    return parseString(send("getCachedQueryString", idClass, new Long(id)));
  }
  /**
   * Reuses modelInfoClass, the same cache listModels uses for its array element type. Here it is
   * the single result type for parseObject.
   */
  public ModelInfo getModelInfoExt(String modelName, boolean reload) throws SOAPException {
    Class resultClass = modelInfoClass;
    if (resultClass == null) {
      try {
        resultClass = Class.forName("de.dorlevex.ws.data.ModelInfo");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      modelInfoClass = resultClass;
    }
    Class modelNameClass = stringClass;
    if (modelNameClass == null) {
      try {
        modelNameClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelNameClass;
    }
    Class reloadClass = booleanClass;
    if (reloadClass == null) {
      try {
        reloadClass = Class.forName("java.lang.Boolean");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      booleanClass = reloadClass;
    }
    // reload is boxed to a Boolean and sent after the model name.
    return (ModelInfo) parseObject(resultClass, send("getModelInfoExt", modelNameClass, modelName, reloadClass, new Boolean(reload)));
  }
  /**
   * Single String pair for the model, and the reply is returned as a String.
   */
  public String getGlobalFilter(String model) throws SOAPException {
    Class modelClass = stringClass;
    if (modelClass == null) {
      try {
        modelClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelClass;
    }
    return parseString(send("getGlobalFilter", modelClass, model));
  }
  /**
   * Sends model then queryString and returns the reply String. rebuildBookmarkString below has the
   * same shape and differs only in the operation name.
   */
  public String buildBookmarkString(String model, String queryString) throws SOAPException {
    Class modelClass = stringClass;
    if (modelClass == null) {
      try {
        modelClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelClass;
    }
    Class queryStringClass = stringClass;
    if (queryStringClass == null) {
      try {
        queryStringClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = queryStringClass;
    }
    return parseString(send("buildBookmarkString", modelClass, model, queryStringClass, queryString));
  }
  /**
   * Same pairs as buildBookmarkString; only the operation name passed to send differs.
   */
  public String rebuildBookmarkString(String model, String queryString) throws SOAPException {
    Class modelClass = stringClass;
    if (modelClass == null) {
      try {
        modelClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = modelClass;
    }
    Class queryStringClass = stringClass;
    if (queryStringClass == null) {
      try {
        queryStringClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = queryStringClass;
    }
    return parseString(send("rebuildBookmarkString", modelClass, model, queryStringClass, queryString));
  }


}
