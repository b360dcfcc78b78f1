/*
 * Evaluates report expressions against a remote query service under a filter and tags each remote
 * call with a numbered sub-process id built from the shared process id. Subclasses turn
 * expressions into values through the eval variants. SOAP failures become IOlapException, except
 * in evalIteration and extendFilterFromExpression, which throw IOlapError. Log messages go through
 * queryService.logMessage with a parent id taken from a per-thread stack. Subclasses push the id
 * of a debug message when they start processing and pop it in a finally block, so nested
 * processing logs under its caller. Progress and interrupt checks take effect only when the code
 * runs on an ExecutorThread.
 */
package de.dorlevex.web.server.processor;

import de.dorlevex.relayrpc.server.ExecutorThread;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.util.URLHelper;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.data.ValueResult;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.interfaces.RepositoryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public abstract class BasicProcessor
{
  /**
   * Sentinel that evalIteration returns as the single key when there is no iteration expression;
   * BlockProcessor compares against it by reference so that it does not narrow the filter for it.
   */
  protected final static KeyInfo DUMMY_ITERATOR = new KeyInfo();
  
  protected QueryService     queryService;
  protected RepositoryService repositoryService;
  protected String            processId;
  protected String            model;
  protected String            folder;
  
  /**
   * Per-instance counter behind getSubProcessID; it starts at 1 and grows by one on every call
   * that has a process id.
   */
  private int nextSubId = 1;

  public BasicProcessor(QueryService queryService, RepositoryService repositoryService, String processId, String model, String folder)
  {
    this.queryService = queryService;
    this.repositoryService = repositoryService;
    this.processId = processId;
    this.model = model;
    this.folder = folder;
  }

  protected RepositoryService getRepositoryService()
  {
    return repositoryService;
  }

  protected String getProcessID()
  {
    return processId;
  }

  /**
   * A non-null model is resolved against folder, and null falls back to this processor's model. A
   * null expression yields exactly one DUMMY_ITERATOR, so the caller runs its body once. filter is
   * only dereferenced when an expression is given.
   */
  protected KeyInfo[] evalIteration(String model, Filter filter, String expression) throws IOlapException
  {
    try
    {
      if (model != null)
      {
        model = URLHelper.makeAbsolute(model, folder);
      }
      else
      {
        model = this.model;
      }
      KeyInfo[] iteration = null;
      if (expression != null)
      {
        // Integer.MAX_VALUE as the size limit asks for every matching key.
        iteration = queryService.calcKeys(getSubProcessID(), model, filter.toString(), expression, Integer.MAX_VALUE);
      }
      else
      {
        iteration = new KeyInfo[]
        {
          DUMMY_ITERATOR
        };
      }
      return iteration;
    }
    catch (SOAPException e)
    {
      // IOlapError rather than IOlapException, so BlockProcessor.process can catch it and report
      // it as the block's error message instead of failing the whole run.
      throw new IOlapError(e);
    }
  }

  /**
   * Example: with processId "p", successive calls return "p@p:1", "p@p:2", and so on. A null
   * processId returns null and leaves the counter unchanged.
   */
  protected String getSubProcessID()
  {
    if (processId == null)
    {
      return null;
    }
    return processId + "@" + processId + ":" + nextSubId++;
  }

  /**
   * Replaces the filter's keys with those computed from expression under this processor's model. A
   * null expression leaves the filter untouched.
   */
  public void extendFilterFromExpression(Filter filter, String expression) throws IOlapException
  {
    try
    {
      if (expression != null)
      {
        KeyInfo[] keys = queryService.calcKeys(getSubProcessID(), model, filter.toString(), expression, Integer.MAX_VALUE);
        filter.setKeys(keys);
      }
    }
    catch (SOAPException e)
    {
      throw new IOlapError(e);
    }
  }

  /**
   * A null or empty expression returns null without a remote call. Otherwise it returns the first
   * value of the first result, or null when isNull finds no value.
   */
  protected String eval(String expression, String name, Filter filter) throws IOlapException
  {
    try
    {
      if (expression == null || expression.length() == 0)
      {
        return null;
      }
      String queryString = filter == null ? null : filter.toString();
      ValueResult[] values = queryService.calcValues(getSubProcessID(), model, queryString, new String[]
      {
        expression
      }, 1);
      if (isNull(values))
      {
        return null;
      }
      return values[0].values[0];
    }
    catch (SOAPException e)
    {
      throw new IOlapException(e);
    }
  }

  /**
   * Returns the whole value array of the single expression's result, with up to maxResultSize
   * entries requested. A null or empty expression returns null without a remote call.
   */
  protected String[] evalArray(String expression, String name, Filter filter, int maxResultSize) throws IOlapException
  {
    try
    {
      if (expression == null || expression.length() == 0)
      {
        return null;
      }
      String queryString = filter == null ? null : filter.toString();
      return queryService.calcValues(getSubProcessID(), model, queryString, new String[]
      {
        expression
      }, maxResultSize)[0].values;
    }
    catch (SOAPException e)
    {
      throw new IOlapException(e);
    }
  }

  /**
   * All expressions go out in one remote call, and the result positions match the input positions.
   * A slot stays null when its expression is null or its result has no values.
   */
  protected String[] eval(String[] expressions, Filter filter) throws IOlapException
  {
    try
    {
      if (expressions == null)
      {
        return null;
      }
      String queryString = filter == null ? null : filter.toString();
      ValueResult[] valueResults = queryService.calcValues(getSubProcessID(), model, queryString, expressions, 1);
      String[] values = new String[expressions.length];
      for (int n = 0; n < expressions.length; n++)
      {
        if (expressions[n] != null && valueResults[n].values.length > 0)
        {
          values[n] = valueResults[n].values[0];
        }
      }
      return values;
    }
    catch (SOAPException e)
    {
      throw new IOlapException(e);
    }
  }

  /**
   * The literals "true" and "false" are decided locally, ignoring case, without a remote call. Any
   * other result goes through Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false. A
   * null expression or an empty result gives defaultValue.
   */
  protected boolean evalBoolean(String expression, String name, Filter filter, boolean defaultValue) throws IOlapException
  {
    try
    {
      if (expression == null)
      {
        return defaultValue;
      }
      if ("true".equalsIgnoreCase(expression))
      {
        return true;
      }
      if ("false".equalsIgnoreCase(expression))
      {
        return false;
      }
      String queryString = filter == null ? null : filter.toString();
      ValueResult[] values = queryService.calcValues(getSubProcessID(), model, queryString, new String[]
      {
        expression
      }, 1);
      if (isNull(values))
      {
        return defaultValue;
      }
      return Boolean.parseBoolean(values[0].values[0]);
    }
    catch (SOAPException e)
    {
      throw new IOlapException(e);
    }
  }

  /**
   * True when there is no first value at any level: no array, no first result, no values array, or
   * an empty values array.
   */
  private boolean isNull(ValueResult[] values)
  {
    if (values == null || values.length == 0 || values[0] == null || values[0].values == null || values[0].values.length == 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Only non-blank expressions are sent. The second pass walks keySet again in the same order, so
   * index n lines up with the sent array. Example: {title:"x", font:null, color:" "} sends one
   * expression, and the result holds only "title", and only if it got a value. Absent keys let
   * callers fall back to defaults.
   */
  protected Map<String, String> eval(Map<String, String> expressions, Filter filter) throws IOlapException
  {
    try
    {
      List<String> expressionList = new ArrayList<String>();
      for (String key : expressions.keySet())
      {
        String expression = expressions.get(key);
        if (expression != null && expression.trim().length() > 0)
        {
          expressionList.add(expression);
        }
      }
      if (expressionList.isEmpty())
      {
        return new HashMap<String, String>();
      }
      String queryString = filter == null ? null : filter.toString();
      ValueResult[] valueResults = queryService.calcValues(getSubProcessID(), model, queryString, expressionList.toArray(new String[0]), 1);
      Map<String, String> result = new HashMap<String, String>();
      int n = 0;
      for (String key : expressions.keySet())
      {
        String expression = expressions.get(key);
        if (expression != null && expression.trim().length() > 0)
        {
          if (valueResults[n] != null)
          {
            String[] values = valueResults[n].values;
            if (values.length > 0)
            {
              result.put(key, values[0]);
            }
          }
          // n advances only for expressions that were sent, which keeps it aligned with
          // valueResults.
          n++;
        }
      }
      return result;
    }
    catch (SOAPException e)
    {
      throw new IOlapException(e);
    }
  }

  /**
   * An absent key gives defaultValue. A present value is true only for "true", ignoring case, so
   * "yes" or "1" give false.
   */
  protected boolean getBoolean(Map<String, String> results, String name, boolean defaultValue)
  {
    String value = results.get(name);
    if (value == null)
    {
      return defaultValue;
    }
    return "true".equalsIgnoreCase(value);
  }

  protected void setProgress(double progress)
  {
    Thread thread = Thread.currentThread();
    if (thread instanceof ExecutorThread)
    {
      ExecutorThread executorThread = (ExecutorThread) thread;
      executorThread.setProgress(progress);
    }
  }

  protected void checkInterrupt()
  {
    Thread thread = Thread.currentThread();
    if (thread instanceof ExecutorThread)
    {
      ExecutorThread executorThread = (ExecutorThread) thread;
      executorThread.checkInterrupt();
    }
  }

  /**
   * Logs under the current parent log id and returns the new entry's id, or -1 if the call fails.
   * The error, debug and trace variants below differ only in severity.
   */
  protected long info(String msg)
  {
    try
    {
      return queryService.logMessage(getParentLogId(), QueryService.SERVERITY_INFO, msg);
    }
    catch (SOAPException e)
    {
      return -1;
    }
  }

  protected long error(String msg)
  {
    try
    {
      return queryService.logMessage(getParentLogId(), QueryService.SERVERITY_ERROR, msg);
    }
    catch (SOAPException e)
    {
      return -1;
    }
  }

  protected long debug(String msg)
  {
    try
    {
      return queryService.logMessage(getParentLogId(), QueryService.SERVERITY_DEBUG, msg);
    }
    catch (SOAPException e)
    {
      return -1;
    }
  }

  protected long trace(String msg)
  {
    try
    {
      return queryService.logMessage(getParentLogId(), QueryService.SERVERITY_TRACE, msg);
    }
    catch (SOAPException e)
    {
      return -1;
    }
  }

  /**
   * The parent is the top of this thread's stack, or -1 when nothing has been pushed.
   */
  private long getParentLogId()
  {
    Stack<Long> stack = getLogStack();
    if (stack.isEmpty())
    {
      return -1;
    }
    return stack.peek();
  }

  /**
   * Thread-local, so processings on different threads keep separate parent chains.
   */
  private static ThreadLocal<Stack<Long>> logStack = new ThreadLocal<Stack<Long>>();

  /**
   * Discards any stack left on the current thread, so the next run starts logging without a
   * parent.
   */
  public static void initLog()
  {
    logStack.remove();
  }

  protected static void push(long id)
  {
    Stack<Long> stack = getLogStack();
    stack.push(id);
  }

  /**
   * Must match an earlier push on the same thread, since Stack.pop on an empty stack throws
   * EmptyStackException. The thread-local is cleared once the stack empties.
   */
  protected static void pop()
  {
    Stack<Long> stack = getLogStack();
    stack.pop();
    if (stack.isEmpty())
    {
      logStack.remove();
    }
  }

  /**
   * Creates and stores the stack the first time the current thread asks for it.
   */
  private static Stack<Long> getLogStack()
  {
    Stack<Long> stack = logStack.get();
    if (stack == null)
    {
      stack = new Stack<Long>();
      logStack.set(stack);
    }
    return stack;
  }
}
