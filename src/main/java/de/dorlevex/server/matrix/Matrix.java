package de.dorlevex.server.matrix;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.PersistentCollection;

import java.util.Iterator;
import java.util.List;

/** Represents one cube in mult cube result matrix. */
public interface Matrix
{
  /** Matrix has connection to his model. */
  Model getModel();

  /** Add user object to matrix. */
  void setUserObject(Object userObject);

  /** Get user object. */
  Object getUserObject();

  /** Store attributes. */
  void setAttribute(Object key, Object value);

  /** Retrieve attributes. */
  Object getAttribute(Object key);

  /** Get a user defubed object for a specific cube. */
  Object getCubeUserObject(Object cube, String name);

  /** Set a user defubed object for a specific cube. */
  void setCubeUserObject(Object cube, String name, Object value);

  /** Has a user defubed object for a specific cube. */
  boolean hasCubeUserObject(Object cube);

  /** Remove all user objects of cube. */
  void removeCubeUserObject(Object cube );

  /** Enter todo for given calculation. */
  int addToDoCoordinate(IOlapProcess process, String expressionText, Filter filter) throws IOlapException;

  /** Enter todo for given calculation. */
  int addToDoCoordinates(IOlapProcess process, Expression expression, Filter filter) throws IOlapException;

  /** Enter todo for given calculation. */
  int addToDoCoordinate(Filter filter) throws IOlapException;

  /** Set value for given coordinates. */
  void setValue(Coordinate coordinate, Object dataObject, Cube sourceFactMap) throws IOlapException;

  /** Set value for given coordinates. */
  void setValue(Coordinate coordinate, Object dataObject, int priority) throws IOlapException;

  /** Set value for given filter. */
  void setValue(Filter filter, Object value, Cube sourceFactMap, boolean[] rollupMask, int aggregation) throws IOlapException;

  /** Get value for given filter. */
  Iterator<?> getValue(Filter filter, boolean calcPossible) throws IOlapException;

  /** Does key have data. */
  boolean hasDataForKey(Key key) throws IOlapException;;

  /** Does filter have data. */
  boolean hasDataFor(Filter filter, Dimension exactDimension) throws IOlapException;;

  /** Lookup children of given key. */
  List<Key> lookup(Filter filter, Dimension searchDimension, int searchCount) throws IOlapException;

  /** Get the last line of data on given filter. */
  long countLines(Filter filterWithoutLine, long startLines) throws IOlapException;

  /** Set region of lines. */
  void setLines(long startLines, long lineCount);

  /** Start line. */
  long getStartLine();

  /** Line count. */
  long getLineCount();

  /** Parameters. */
  QueryParameter[] getParameters();

  /** Parameters. */
  void setParameters(QueryParameter[] parameters);

  /** Commit changes. */
  void commit() throws IOlapException;

  /** Process todo list. */
  void process() throws IOlapException;

  /** Add uncommited data container. */
  void addPersistentCollection(PersistentCollection<?> persistentKeyMap);

  /** for formula ranklists. */
  boolean isUsingFormulas(Filter filter) throws IOlapException;

  /** How many values are in memory cube. */
  int getMemoryCubeSize();

  /** Check, if everyone want to ctrl+c us. */
  void checkInterrupt() throws IOlapException;

  /** Request process instance. */
  IOlapProcess getProcess();

  /** Use in memory hash list for todo. */
  boolean isFastToDoList();

  /** Use in memory hash list for todo. */
  void setFastToDoList(boolean fastToDoList);

  /** Cache detail calculation in memory. */
  boolean isFastCalculation();

  /** Cache detail calculation in memory. */
  void setFastCalculation(boolean fastCalculation);

  /** Set NULL value to given filter. */
  void markAsNull(IOlapProcess process, Filter filter, int priority) throws IOlapException;
}
