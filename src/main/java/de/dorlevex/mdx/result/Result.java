/*
 * Evaluates a query against a matrix and keeps the outcome as axes plus a sparse cell map. The
 * constructor builds a ResultAxis for the slicer and each query axis, then runs three passes in
 * fixed order: registering grouped to-do filters with the matrix, marking and removing axis
 * positions that lead to no value, and computing cells. Each pass walks the cross product of the
 * slicer's first position with one position from each axis, recursing axis by axis and extending
 * the Position at each step.
 */
package de.dorlevex.mdx.result;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.FactHelper;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.xmla.XmlaException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Result
{
  private Query query;
  
  private List<ResultAxis> axes = new ArrayList();
  
  private ResultAxis slicerAxis = null;
  
  /**
   * Only positions with a non-null value get an entry; getCell returns null for the rest and
   * before any cells are built.
   */
  private Map<Integer, Cell> cells;
  
  public Result(IOlapProcess process, Matrix matrix, Query query)
    throws XmlaException
  {
    try
    {
      this.query = query;
      Log.push(Log.debug("Building axes"));
      Log.push(Log.debug("Building slicer axis"));
      slicerAxis = new ResultAxis(process, matrix, query.getSlicerAxis());
      Log.pop();
      int n = 1;
      QueryAxis[] queryAxes;
      int length = (queryAxes = query.getAxes()).length;
      for (int i = 0; i < length; i++)
      {
        QueryAxis queryAxis = queryAxes[i];
        Log.push(Log.debug("Building axis " + n++));
        axes.add(new ResultAxis(process, matrix, queryAxis));
        Log.pop();
      }
      Log.pop();
      // addCells runs last, after removeEmpty on every axis, and numbers cells by the axis sizes
      // at that time, which are the sizes getCell also uses.
      addToDoList(matrix);
      removeEmptyCells(matrix);
      addCells(matrix);
    }
    catch (Throwable e)
    {
      // Any failure, runtime errors included, is rethrown as an XmlaException carrying the
      // original message and cause.
      throw new XmlaException(e.getMessage(), e);
    }
  }
  
  private void addToDoList(Matrix matrix)
    throws IOlapException
  {
    Log.push(Log.debug("Building ToDo-List"));
    try
    {
      Map<String, Set<Key>> sections = new HashMap();
      // The slicer axis must have at least one position; only its first one seeds the walk.
      Position basePositon = slicerAxis.getPositions().get(0);
      addToDoList(matrix.getModel(), sections, basePositon, 0);
      // Each group becomes one Filter over all keys gathered for it and is passed to the matrix as
      // a to-do coordinate.
      for (Set<Key> sectionKeys : sections.values())
      {
        Filter f = new Filter(matrix.getModel(), sectionKeys);
        boolean trace = Log.isTrace();
        if (trace) {
          Log.push(Log.trace("Add " + f));
        }
        try
        {
          matrix.addToDoCoordinate(f);
        }
        finally
        {
          if (trace) {
            Log.pop();
          }
        }
      }
    }
    finally
    {
      Log.pop();
    }
  }
  
  private void addToDoList(Model model, Map<String, Set<Key>> quantels, Position position, int axisNum)
    throws IOlapException
  {
    // At full depth the position holds one member from the slicer and each axis; its keys join the
    // set for its root pattern, so positions sharing a pattern merge. With two axes of 3 and 4
    // positions, 12 leaf positions are sorted into these sets.
    if (axisNum >= axes.size())
    {
      String key = generateKey(model, position);
      Set<Key> keys = (Set)quantels.get(key);
      if (keys == null)
      {
        keys = new HashSet();
        quantels.put(key, keys);
      }
      for (int n = 0; n < position.size(); n++) {
        keys.add(position.get(n).getKey());
      }
      return;
    }
    ResultAxis axis = axes.get(axisNum);
    for (int n = 0; n < axis.size(); n++)
    {
      Position axisPosition = axis.getPositions().get(n);
      Position subPosition = position.extend(axisPosition);
      addToDoList(model, quantels, subPosition, axisNum + 1);
    }
  }
  
  // Groups positions by which of their coordinate entries are roots.
  private String generateKey(Model model, Position position)
    throws IOlapException
  {
    Coordinate c = position.getCoordinate(model);
    StringBuffer builder = new StringBuffer();
    for (int n = 0; n < c.length(); n++)
    {
      // For a coordinate whose entries are root, non-root and root, the key is "0,1,0,".
      boolean root = c.get(n).isRoot();
      builder.append(root ? "0" : "1");
      builder.append(",");
    }
    return builder.toString();
  }
  
  private void removeEmptyCells(Matrix matrix)
    throws IOlapException
  {
    Log.push(Log.debug("Removing empty cells"));
    try
    {
      Log.push(Log.debug("Marking empty cells"));
      cells = new HashMap();
      int[] coords = new int[axes.size()];
      Position basePositon = slicerAxis.getPositions().get(0);
      markEmptyCells(matrix, basePositon, coords, 0);
      Log.pop();
      int n = 1;
      for (ResultAxis axis : axes)
      {
        Log.push(Log.debug("Removing empty elements for axis " + n++));
        axis.removeEmpty();
        Log.pop();
      }
    }
    finally
    {
      Log.pop();
    }
  }
  
  /**
   * Returns true when at least one leaf below this position has a matrix value, and marks each
   * axis position leading to such a leaf. The loop never stops early, so every combination is
   * tested and a position is kept if it is filled together with any positions of the later axes.
   */
  private boolean markEmptyCells(Matrix matrix, Position position, int[] coords, int axisNum)
    throws IOlapException
  {
    if (axisNum >= axes.size())
    {
      Model model = matrix.getModel();
      Filter aggregationFilter = position.getAggregationFilter(model);
      Iterator<?> i = matrix.getValue(aggregationFilter, false);
      // A leaf counts as filled when the matrix returns a non-null iterator with at least one
      // element, whatever the values are.
      return (i != null) && (i.hasNext());
    }
    ResultAxis axis = axes.get(axisNum);
    boolean hasValue = false;
    for (int n = 0; n < axis.size(); n++)
    {
      coords[axisNum] = n;
      Position axisPosition = axis.getPositions().get(n);
      Position subPosition = position.extend(axisPosition);
      if (markEmptyCells(matrix, subPosition, coords, axisNum + 1))
      {
        axis.keepPosition(n);
        hasValue = true;
      }
    }
    return hasValue;
  }
  
  private void addCells(Matrix matrix)
    throws Exception
  {
    cells = new HashMap();
    int[] coords = new int[axes.size()];
    Position basePositon = slicerAxis.getPositions().get(0);
    addCells(matrix, basePositon, coords, 0);
  }
  
  private void addCells(Matrix matrix, Position position, int[] coords, int axisNum)
    throws Exception
  {
    if (axisNum >= axes.size())
    {
      Model model = matrix.getModel();
      Object value = null;
      Key fact = null;
      Expression expression = position.getValueExpression();
      // Without a value expression the cell is the Double sum of the Number values the matrix
      // returns for the aggregation filter; nulls and non-numbers are skipped, so 2, "x" and 3.5
      // give 5.5, and no numbers at all leave the value null.
      if (expression == null)
      {
        Double aggValue = null;
        Filter aggregationFilter = position.getAggregationFilter(model);
        Iterator<?> i = matrix.getValue(aggregationFilter, false);
        while ((i != null) && (i.hasNext()))
        {
          Object other = i.next();
          if ((other != null) && ((other instanceof Number)))
          {
            double otherD = ((Number)other).doubleValue();
            if (aggValue == null) {
              aggValue = Double.valueOf(otherD);
            } else {
              aggValue = Double.valueOf(aggValue.doubleValue() + otherD);
            }
          }
        }
        value = aggValue;
      }
      else
      {
        // With an expression, only its first result is used, computed against the position's
        // source filter; an empty iterator leaves the value null.
        Iterator<?> i = expression.calc(matrix.getProcess(), matrix, position.getSourceFilter(model));
        if (i.hasNext()) {
          value = i.next();
        }
      }
      if (value != null)
      {
        String formatString = null;
        Object formatted = null;
        if (fact != null)
        {
          formatString = FactHelper.getFactFormat(fact);
          formatted = FactHelper.format(value, fact);
        }
        int ordinal = getOrdinal(coords);
        Cell cell = new Cell(value, formatted, formatString);
        cells.put(Integer.valueOf(ordinal), cell);
      }
      return;
    }
    ResultAxis axis = axes.get(axisNum);
    for (int n = 0; n < axis.size(); n++)
    {
      coords[axisNum] = n;
      Position axisPosition = axis.getPositions().get(n);
      Position subPosition = position.extend(axisPosition);
      addCells(matrix, subPosition, coords, axisNum + 1);
    }
  }
  
  public Query getQuery()
  {
    return query;
  }
  
  public Cell getCell(int[] pos)
  {
    if (cells == null) {
      return null;
    }
    return cells.get(Integer.valueOf(getOrdinal(pos)));
  }
  
  /**
   * Mixed-radix numbering with axis 0 varying fastest: pos[0] + pos[1]*size0 + pos[2]*size0*size1
   * and so on. With axes of sizes 3 and 4, pos {2,1} gives 1*3 + 2 = 5.
   */
  private int getOrdinal(int[] pos)
  {
    int ordinal = 0;
    for (int n = pos.length - 1; n >= 0; n--)
    {
      if (n < pos.length - 1) {
        ordinal *= axes.get(n).size();
      }
      ordinal += pos[n];
    }
    return ordinal;
  }
  
  public ResultAxis[] getAxes()
  {
    return axes.toArray(new ResultAxis[0]);
  }
  
  public ResultAxis getSlicerAxis()
  {
    return slicerAxis;
  }
  
  public String[] getCellProperties()
  {
    return query.getCellProperties();
  }
}
