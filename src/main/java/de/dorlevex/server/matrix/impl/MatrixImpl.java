package de.dorlevex.server.matrix.impl;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.nodes.MemoryCube;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Formula;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.MatchInfo;
import de.dorlevex.server.model.Matcher;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.WriteCube;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ProcessExecutor;
import de.dorlevex.server.util.PersistentCollection;
import de.dorlevex.util.collection.EmptyIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents one cube of the OLAP model. Various query requests to the model
 * start here. o The matrix holds detail data of one query o The main action is
 * the process(). During this action the cube will be loaded and the values
 * will be stored in the memory cube.
 */
public class MatrixImpl extends ProcessExecutor implements Matrix
{
  /** Maximum number of ToDo iterations. */
  private static final int MAX_TODO_DEPTH = 10000;

  /** The model. */
  private Model model;

  /** Parameters. */
  private QueryParameter[] _parameters = new QueryParameter[0];

  /** Attributtes. */
  private Map<Object, Object> _attributes = new HashMap<Object, Object>();

  /** Inject user object. */
  private Object userObject;

  /** The cube to process. */
  private Cube cube;
  
  /** Processing of the todo list is pending. */
  private boolean processingNeeded = false;

  /** The complete mx matrix inside memory. */
  private MemoryCube memoryCube;

  /** First hinted data line. */
  private long startLine = 0;

  /** Last hinted data line. */
  private long lineCount = Long.MAX_VALUE;

  /** The line dimension. */
  private Dimension lineDimension;

  /** Position of fact dimension of the model coordinates. */
  private int factDimensionOrdinal;

  /** False while written values are not committed. */
  private boolean isCommited = true;

  /** Use in memory hash list for todo. */
  private boolean isFastToDoList = false;

  /** Cache detail calculation in memory. */
  private boolean isFastCalculation = false;

  /** User objects for all cubes. */
  private Map<Object, Map<String, Object>> cubeUserObjects = new HashMap<Object, Map<String, Object>>();

  /** Already processed filters. */
  private Set<Filter> processedFilters = new HashSet<Filter>();

  /** Persistent collections we have to close. */
  private List<PersistentCollection<?>> persistentCollections = new ArrayList<PersistentCollection<?>>();

  /** Instance. */
  public MatrixImpl(Model model, Cube cube, IOlapProcess process) throws IOlapException
  {
    super(process);
    this.model = model;
    this.cube = cube;
    lineDimension = model.getLineDimension();
    factDimensionOrdinal = model.getOrdinal(model.getFactDimension());
    memoryCube = new MemoryCube(model);
    isFastToDoList = model.isUseFastToDoList();
    isFastCalculation = model.isUseFastCalculation();
  }

  /** The model of this matrix. */
  public Model getModel()
  {
    return model;
  }

  /** Add user object to matrix. */
  public void setUserObject(Object userObject)
  {
    this.userObject = userObject;
  }

  /** Get user object. */
  public Object getUserObject()
  {
    return userObject;
  }

  /** Enter todo for given calculation. */
  public int addToDoCoordinate(IOlapProcess process, String expressionText, Filter filter) throws IOlapException
  {
    Expression expression = getModel().parseSecureExpression(process, expressionText, Expression.TYPE_ANY, "");
    if ( expression == null )
    {
      return 0;
    }

    return addToDoCoordinates(process, expression, filter);
  }

  /** Enter todo for given calculation. */
  public int addToDoCoordinates(IOlapProcess process, Expression expression, Filter filter) throws IOlapException
  {
    if ( expression == null )
    {
      return 0;
    }

    if ( !expression.isAccessingCube(getProcess(), this, filter) )
    {
      // No chance
      return 0;
    }

    int count = 0;
    Iterator<Filter> sourceFilters = expression.getSourceCoordinates(process, this, filter );
    while ( sourceFilters.hasNext() )
    {
      Filter sourceFilter = sourceFilters.next();
      count += addToDoCoordinate(sourceFilter);
    }

    return count;
  }

  /** Enter todo for given calculation. */
  public int addToDoCoordinate( Filter filter) throws IOlapException
  {
    if ( filter == null )
    {
      return 0;
    }

    List<Filter> filters = new ArrayList<Filter>();
    filters.add(filter);
    int depth = 0;
    int count = 0;

    while (!filters.isEmpty())
    {
      // Depth counts rounds of the breadth-first expansion, not filters. A chain of rest filters
      // running beyond 10000 rounds aborts with IOlapError.
      if (++depth > MAX_TODO_DEPTH)
      {
        throw new IOlapError("Max ToDo depth reached (> " + MAX_TODO_DEPTH + ")");
      }

      List<Filter> newFilters = new ArrayList<Filter>();
      for (Filter f : filters)
      {
        checkInterrupt();

        if (f == null)
        {
          continue;
        }

        // processedFilters is never cleared, so in fast mode a filter seen in any earlier call on
        // this matrix is skipped. Without fast mode, duplicate filters are expanded again.
        if (isFastToDoList)
        {
          if (processedFilters.contains(f))
          {
            continue;
          }
          processedFilters.add(f);
        }

        // Copy before filling in root keys, so neither the caller's filter nor the entry already
        // stored in processedFilters changes.
        filter = f.getCopy();

        // Unset dimensions get their root key
        for (Dimension dim : model.getDimensions())
        {
          if (filter.getKeys(dim).isEmpty())
          {
            filter.addKey(dim.getRootKey());
          }
        }

        for (Key fact : filter.getKeys(factDimensionOrdinal))
        {
          // Only concrete facts are matched, never the root of the fact dimension.
          if (fact.isRoot())
          {
            continue;
          }
          Filter factFilter = new Filter(filter, fact);
          MatchInfo match = cube.matches(getProcess(), factFilter, this, false);
          if (match != null)
          {
            ++count;
            // prepare may add filters to newFilters, and the rest filters are appended afterwards.
            // Both kinds are expanded in the next round.
            match.prepare(this, newFilters);

            processingNeeded = true;
            newFilters.addAll(match.getRestFilters());
          }
        }
      }

      filters = newFilters;
    }
    
    // Counts every match over all rounds, including matches on filters reached through rest
    // filters.
    return count;
  }

  /** Get model cube. */
  public Cube getCube()
  {
    return cube;
  }

  /** Set value for given coordinates. * */
  public void setValue(Coordinate coordinate, Object dataObject, Cube sourceFactMap) throws IOlapException
  {
    // Without a source cube the priority defaults to 5.
    int priority = sourceFactMap == null ? 5 : sourceFactMap.getPriority().intValue();
    setValue(new Filter(getModel(), coordinate), dataObject, priority, null, -1);
  }

  /** Set value for given coordinates. * */
  public void setValue(Coordinate coordinate, Object dataObject, int priority) throws IOlapException
  {
    setValue(new Filter(getModel(), coordinate), dataObject, priority, null, -1);
  }

  /** Set value for given coordinates. * */
  public void setValue(Filter filter, Object dataObject, Cube sourceFactMap, boolean[] rollupMask, int aggregation)
      throws IOlapException
  {
    int priority = sourceFactMap == null ? 5 : sourceFactMap.getPriority().intValue();
    setValue(filter, dataObject, priority, rollupMask, aggregation);
  }

  private void setValue(Filter filter, Object dataObject, int priority, boolean[] rollupMask, int aggregation)
      throws IOlapException
  {
    if (filter == null)
    {
      return;
    }

    if ( Log.isTrace() )
    {
      Log.trace("SET " + filter + " = " + dataObject);
    }
    // Write cubes are fed before the memory cube. Only write cubes whose priority is lower than
    // the given one receive the value.
    cacheValues(filter, dataObject, priority);
    addToMemoryCube(filter, dataObject, rollupMask, aggregation);
  }

  private void addToMemoryCube(Filter filter, Object dataObject, boolean[] rollup, int aggregation) throws IOlapException
  {
    // Rollup mask index n is a dimension ordinal. For each flagged dimension the value is also
    // added to the parent of every non-root key, recursively up to and including the root. With
    // root→a→b, a value at b is added at b, a and root.
    if (rollup != null)
    {
      for (int n = 0; n < rollup.length; n++)
      {
        if (rollup[n])
        {
          Filter pFilter = filter.getCopy();

          // Add value to the parents of rolled up keys
          for (Key key : filter.getKeys(n))
          {
            if (!key.isRoot())
            {
              pFilter.setKey(key.getParent());
              addToMemoryCube(pFilter, dataObject, rollup, aggregation);
            }
          }
        }
      }
    }
    memoryCube.addValue(filter, dataObject, aggregation);
  }

  /** Write result to write cubes of lower priority. */
  private void cacheValues(Filter filter, Object dataObject, int priority) throws IOlapException
  {
    // Only cubes whose priority is strictly lower get the write. For priority 5, cubes 0 to 4 are
    // written and a cube of priority 5 is not. The local cube shadows the field.
    for (Cube cube : getModel().getCubes())
    {
      if (cube.getPriority().intValue() < priority)
      {
        if (cube instanceof WriteCube)
        {
          WriteCube writeCube = (WriteCube) cube;
          for (Coordinate coordinate : filter)
          {
            writeCube.setValue(getProcess(), coordinate, dataObject, this);
          }
          // Marks pending writes so that commit flushes the write cubes.
          isCommited = false;
        }
      }
    }
  }

  /** Mark given filter as NULL in write cubes of lower priority. */
  public void markAsNull(IOlapProcess process, Filter filter, int priority) throws IOlapException
  {
    // Uses the same strictly-lower priority rule as cacheValues, but with the caller's process.
    for (Cube cube : getModel().getCubes())
    {
      if (cube.getPriority().intValue() < priority)
      {
        if (cube instanceof WriteCube)
        {
          WriteCube writeCube = (WriteCube) cube;
          writeCube.markAsNull(process, filter);
          isCommited = false;
        }
      }
    }
  }

  /** Get value for given filter. Fails with an access error if a key is not granted. */
  public Iterator<?> getValue(Filter filter, boolean calcPossible) throws IOlapException
  {
    if (filter == null)
    {
      return null;
    }

    final boolean trace = Log.isTrace();

    // Process pending todo list first
    if ( processingNeeded )
    {
      process();
    }

    // Check access
    for (Key key : filter.getKeys())
    {
      if (!key.getDimension().checkGrant(getProcess(), this, filter, key, false))
      {
        throw new AccessError("Access denied for " + key);
      }
    }

    // Lookup in memory storage
    Iterator<?> result = memoryCube.getValues(filter);
    // Null means nothing is stored. A stored result is returned without evaluating any formula.
    if (result != null)
    {
      if (trace)
      {
        Log.trace("GET " + filter + " = FOUND");
      }
      return result;
    }
    if (trace)
    {
      Log.trace("GET " + filter + " = NOT FOUND");
    }

    // Calculate values
    for (Key fact : filter.getKeys(model.getFactDimension()))
    {
      List<Matcher> matchers = getModel().getMatchers(fact);
      for (Matcher matcher : matchers)
      {
        if (matcher instanceof Formula)
        {
          Formula formula = (Formula) matcher;
          MatchInfo info = formula.matches(getProcess(), filter, this, false);

          if (info != null)
          {
            if (trace)
            {
              Log.push(Log.trace("CALC " + formula + " WITH " + filter));
            }
            try
            {
              return formula.calc(getProcess(), this, info.getFilter());
            }
            finally
            {
              if (trace)
              {
                Log.pop();
              }
            }
          }
        }
      }
    }

    // With no stored value and no matching formula the result is an empty iterator. Null comes
    // back only for a null filter.
    return new EmptyIterator<Object>();
  }

  /** Query params. */
  public QueryParameter[] getParameters()
  {
    return _parameters;
  }

  /** Query params. */
  public void setParameters(QueryParameter[] parameters)
  {
    _parameters = parameters;
  }

  /** Get the last line of data on given filter. */
  public long countLines(Filter filterWithoutLine, long startLines) throws IOlapException
  {
    // Probes lines startLines+1, +2 and so on until the memory cube has no data, then returns the
    // last line that had data. With startLines 10 and data on lines 11 and 12 the result is 12. If
    // line 11 is empty the result is 10.
    process();

    // Copied because the loop overwrites the line key.
    filterWithoutLine = filterWithoutLine.getCopy();
    long lineNumber = startLines;
    do
    {
      checkInterrupt();
      ++lineNumber;
      Key lineKey = lineDimension.findKey(getProcess(), Long.toString(lineNumber));
      filterWithoutLine.setKey(lineKey);
    }
    while (memoryCube.containsFilter(filterWithoutLine, lineDimension));
    return lineNumber - 1;
  }

  /** Store attributes. */
  public void setAttribute(Object key, Object value)
  {
    _attributes.put(key, value);
  }

  /** Retrieve attributes. */
  public Object getAttribute(Object key)
  {
    return _attributes.get(key);
  }

  /** Set region of lines. */
  public void setLines(long startLines, long lineCount)
  {
    // A new line window forces a fresh load on the next access.
    processingNeeded = true;
    this.startLine = startLines;
    this.lineCount = lineCount;
  }

  /** Start line. */
  public long getStartLine()
  {
    return startLine;
  }

  /** Line count. */
  public long getLineCount()
  {
    return lineCount;
  }

  /** {@inheritDoc} */
  @Override
  protected void finalize() throws Throwable
  {
    // Pending write-cube data is committed when the matrix is garbage-collected.
    commit();
    super.finalize();
  }

  /** Commit changes. */
  public void commit() throws IOlapException
  {
    if (isCommited)
    {
      return;
    }

    // Every write cube is committed, not only those written by this matrix.
    for (Cube cube : getModel().getCubes())
    {
      if (cube instanceof WriteCube)
      {
        WriteCube writeCube = (WriteCube) cube;
        writeCube.prepareCommit(getProcess());
        writeCube.commit(getProcess());
      }
    }
  }

  /** Get a user defubed object for a specific cube. */
  public Object getCubeUserObject(Object cube, String name)
  {
    Map<String, Object> objects = cubeUserObjects.get(cube);
    if ( objects == null )
    {
      return null;
    }
    return objects.get( name );
  }

  /** Set a user defubed object for a specific cube. */
  public void setCubeUserObject(Object cube, String name, Object value)
  {
    Map<String, Object> objects = cubeUserObjects.get(cube);
    if ( objects == null )
    {
      objects = new HashMap<String, Object>();
      cubeUserObjects.put(cube, objects);
    }
    // Removing a name keeps the cube's map, even when empty, so hasCubeUserObject stays true.
    if ( value == null )
    {
      objects.remove( name );
    }
    else
    {
      objects.put(name, value);
    }
  }

  /** Has a user defubed object for a specific cube. */
  public boolean hasCubeUserObject(Object cube)
  {
    return cubeUserObjects.containsKey(cube);
  }

  /** Remove all user objects of cube. */
  public void removeCubeUserObject(Object cube )
  {
    cubeUserObjects.remove(cube);
  }

  /** Process matrix. */
  public void process() throws IOlapException
  {
    if ( !processingNeeded )
    {
      return;
    }
    processingNeeded = false;

    try
    {
      Log.push(Log.debug("Processing matrix"));
      long start = System.currentTimeMillis();

      try
      {
        // An interrupt while waiting for the lock is reported as a timeout. releaseCubes runs only
        // once the lock is held.
        getModel().lockCubes(getProcess());
      }
      catch (InterruptedException e)
      {
        throw new IOlapError("Query timed out");
      }
      try
      {
        checkInterrupt();
        cube.load(getProcess(), this, getParameters());
      }
      finally
      {
        getModel().releaseCubes();
      }

      // Commits only after the cubes are released, so writes made during load are flushed.
      commit();
      long duration = System.currentTimeMillis() - start;
      Log.debug("Matrix processed ( " + (duration / 1000.0) + "s )");
    }
    finally
    {
      Log.pop();
    }
  }

  /** Does key have data. */
  public boolean hasDataForKey(Key key) throws IOlapException
  {
    if ( cube.hasDataForKey(key) )
    {
      return true;
    }

    return false;
  }

  /** Does filter have data. */
  public boolean hasDataFor(Filter filter, Dimension exactDimension) throws IOlapException
  {
    // Unlike getValue, this runs no pending processing and no access check. It tries every
    // matching formula until one yields a non-null value.
    if ( memoryCube.containsFilter(filter, exactDimension) )
    {
      return true;
    }

    /* Does it have values provided by calculation? */
    for (Key fact : filter.getKeys(model.getFactDimension()))
    {
      List<Matcher> matchers = getModel().getMatchers(fact);
      for (Matcher matcher : matchers)
      {
        if (matcher instanceof Formula)
        {
          Formula formula = (Formula) matcher;
          MatchInfo info = formula.matches(getProcess(), filter, this, false);
          if (info != null)
          {
            Iterator<?> v = formula.calc(getProcess(), this, info.getFilter());
            while ( v.hasNext() )
            {
              if ( v.next() != null )
              {
                return true;
              }
            }
          }
        }
      }
    }

    return false;
  }

  /** Lookup children of given key. */
  public List<Key> lookup(Filter filter, Dimension searchDimension, int searchCount) throws IOlapException
  {
    process();
    return memoryCube.lookup(filter, searchDimension, searchCount);
  }

  /** for formula ranklists. */
  public boolean isUsingFormulas(Filter filter) throws IOlapException
  {
    /* Does it have values provided by calculation? */
    for (Key fact : filter.getKeys(model.getFactDimension()))
    {
      // A matching formula alone answers true; nothing is calculated.
      List<Matcher> matchers = getModel().getMatchers(fact);
      for (Matcher matcher : matchers)
      {
        if (matcher instanceof Formula)
        {
          Formula formula = (Formula) matcher;
          MatchInfo info = formula.matches(getProcess(), filter, this, false);
          if (info != null)
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  /** How many values are in memory cube. */
  public int getMemoryCubeSize()
  {
    return memoryCube.getSize();
  }

  public void setFastToDoList(boolean fastToDoList)
  {
    this.isFastToDoList = fastToDoList;
  }

  public boolean isFastToDoList()
  {
    return isFastToDoList;
  }

  public void setFastCalculation(boolean fastCalculation)
  {
    this.isFastCalculation = fastCalculation;
  }

  public boolean isFastCalculation()
  {
    return isFastCalculation;
  }

  public void addPersistentCollection(PersistentCollection<?> collection)
  {
    persistentCollections.add(collection);
  }

  /**
   * Closes the collections in insertion order and then forgets them. If one close throws, the
   * later ones stay open and the list is kept.
   */
  public void closePersistentCollections() throws IOException
  {
    for ( PersistentCollection<?> c : persistentCollections )
    {
      c.close();
    }

    persistentCollections.clear();
  }
}
