/*
 * Lays out an OLAP query result as a two-dimensional grid of cells and answers, per cell, which
 * filter, header, expression, value and display attribute applies. Grid columns are the leaf paths
 * of the x header tree and rows the leaf paths of the y header tree. These are preceded by
 * yHeaderSize columns and xHeaderSize rows of header cells, and the cells where both overlap form
 * the corner. The constructor derives per-level filters, complete filters and maximum z-order
 * priorities from both path arrays, and the accessors read from these arrays. expandLines and sort
 * replace a path array and must rebuild its derived arrays and reset the single-entry caches,
 * since coordinate lookups depend on them.
 */
package de.dorlevex.queryprocessor.cell;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.basic.ConstValueExpression;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.expression.list.FirstFunction;
import de.dorlevex.server.expression.list.FirstSignature;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.impl.AccessError;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ProcessExecutor;
import de.dorlevex.server.util.SingleValueIterator;
import de.dorlevex.util.URLHelper;
import de.dorlevex.xml.data.query.QueryType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.map.LRUMap;

/**
 * Grid coordinates x (column) and y (row) are shared by the public methods. x < yHeaderSize
 * selects a y-header level and y < xHeaderSize an x-header level. A body cell at (x, y) maps to
 * xPaths[x - yHeaderSize] and yPaths[y - xHeaderSize].
 */
public class CellMatrix extends ProcessExecutor {

  public static final int CACHE_SIZE = 4096;
  /**
   * Stored in valueCache in place of a null result, because LRUMap.get also returns null for a
   * missing entry; getValue compares by reference, so only this constant marks a cached null.
   */
  public static final String CACHE_NULL = "###NULL###";
  /**
   * Results of getAttributeSource, telling which axis supplies an attribute expression for a body
   * cell.
   */
  public static final int AXIS_NONE = 0;
  public static final int AXIS_X = 1;
  public static final int AXIS_Y = 2;

  private Model model;
  private Filter filter;
  private QueryType query;
  /**
   * One row per leaf of the x header tree, holding the headers of that leaf's path by level,
   * starting below element 0 of the path; levels a shorter path does not reach stay null.
   */
  private ExpandedHeader[][] xPaths;
  private ExpandedHeader[][] yPaths;
  /**
   * Indexed by attribute number; entry n is true when some x- or y-header at any level has an
   * expression for n. Body attributes are looked up at attribute + COUNT_ATTRIBUTES, so that sum
   * must stay below 64.
   */
  private boolean[] existingExpressions;
  /**
   * Same shape as xPaths; each entry is the header's filter, restricted to dimensions not in the
   * base filter and with the header's key set.
   */
  private Filter[][] xFilters;
  private Filter[][] yFilters;
  /**
   * Each entry is the base filter inherited and overlaid with the keys of the matching xFilters
   * entry, so it covers the whole query context for that header cell.
   */
  private Filter[][] xCompleteFilters;
  private Filter[][] yCompleteFilters;
  /**
   * Per path, the highest z-order of its headers; decides which axis wins when x and y headers
   * both define an expression or filter for a body cell.
   */
  private int[] maxXPriorities;
  private int[] maxYPriorities;
  private int width;
  private int height;
  private int xHeaderSize;
  private int yHeaderSize;
  /**
   * Keyed by the packed (x, y) coordinate only, not by the filter, and bounded to CACHE_SIZE
   * entries with least-recently-used eviction.
   */
  private LRUMap valueCache = new LRUMap(CACHE_SIZE);
  /**
   * Packed coordinates of cells whose value expression is being evaluated right now, used to
   * detect cycles between cells.
   */
  Set<Long> evalCoordinates = new HashSet<Long>();
  Set<Long> maskCoordinates = new HashSet<Long>();

  // Cache
  private int lastFilterX = -1;
  /**
   * Single-entry memo of getFilter and getHeader for the last requested coordinate; -1 marks it
   * empty, and every change to a path array must reset these so a stale filter or header is not
   * returned for a reused coordinate.
   */
  private int lastFilterY = -1;
  private Filter lastFilter;
  private int lastHeaderX = -1;
  private int lastHeaderY = -1;
  private ExpandedHeader lastHeader;

  /**
   * Header sizes count the levels below the root, so a tree of depth 3 gives 2 header rows or
   * columns; a missing tree gives 0 unless the query asks to always show the corner, which forces
   * at least one of each. The derived arrays must be built in this order, since filters need paths
   * and complete filters need filters.
   */
  public CellMatrix(IOlapProcess process, QueryType query, Filter filter, ExpandedHeader xHeaders, ExpandedHeader yHeaders) throws IOlapException {
    super(process);
    this.query = query;
    this.model = filter.getModel();
    this.filter = filter;
    this.xHeaderSize = xHeaders == null ? 0 : xHeaders.getDepth() - 1;
    this.yHeaderSize = yHeaders == null ? 0 : yHeaders.getDepth() - 1;
    if (query.isAlwaysShowCorner()) {
      if (this.xHeaderSize == 0) {
        this.xHeaderSize = 1;
      }
      if (this.yHeaderSize == 0) {
        this.yHeaderSize = 1;
      }
    }
    xPaths = createHeaderArray(xHeaders);
    yPaths = createHeaderArray(yHeaders);
    xFilters = createFilterArray(xPaths);
    yFilters = createFilterArray(yPaths);
    xCompleteFilters = createCompleteFilterArray(xFilters);
    yCompleteFilters = createCompleteFilterArray(yFilters);
    // Example: 2 y-header levels and 5 x leaves give width 7, with columns 0 and 1 holding y
    // headers.
    width = yHeaderSize + xPaths.length;
    height = xHeaderSize + yPaths.length;
    maxXPriorities = calcMaxPriorities(xPaths);
    maxYPriorities = calcMaxPriorities(yPaths);
    // For each attribute index, scans the x header columns first and the y header rows only if
    // none matched, so the flag is set as soon as either axis defines it.
    existingExpressions = new boolean[64];
    for (int n = 0; n < existingExpressions.length; n++) {
      for (int x = yHeaderSize; x < width; x++) {
        if (findExpressionInXHeader(x, n) != null) {
          existingExpressions[n] = true;
          break;
        }
      }
      if (!existingExpressions[n]) {
        for (int y = xHeaderSize; y < height; y++) {
          if (findExpressionInYHeader(y, n) != null) {
            existingExpressions[n] = true;
            break;
          }
        }
      }
    }
  }

  /**
   * A path with no non-null header keeps Integer.MIN_VALUE, so any path with a real header
   * outranks it in the priority comparisons. checkInterrupt is called once per path.
   */
  private int[] calcMaxPriorities(ExpandedHeader[][] paths) throws IOlapException {
    int[] result = new int[paths.length];
    for (int y = 0; y < paths.length; y++) {
      checkInterrupt();
      int maxPriority = Integer.MIN_VALUE;
      for (int x = 0; x < paths[y].length; x++) {
        ExpandedHeader header = paths[y][x];
        if (header != null) {
          maxPriority = Math.max(maxPriority, header.getSourceHeader().getZOrder());
        }
      }
      result[y] = maxPriority;
    }
    return result;
  }

  /**
   * Element 0 of each leaf path is skipped, so a row is depth wide but a path fills at most depth
   * - 1 entries. A null tree yields an empty array, giving no paths on that axis.
   */
  private ExpandedHeader[][] createHeaderArray(ExpandedHeader xHeaders) throws IOlapException {
    if (xHeaders == null) {
      return new ExpandedHeader[0][0];
    }
    int size = xHeaders.getLeafCount();
    int depth = xHeaders.getDepth();
    ExpandedHeader[][] xPaths = new ExpandedHeader[size][depth];
    for (int y = 0; y < size; y++) {
      checkInterrupt();
      ExpandedHeader leaf = xHeaders.getLeaf(y);
      if(leaf == null) {
        System.out.println("*");
      }
      List<ExpandedHeader> row = leaf.getPath();
      for (int x = 0; x < row.size() - 1; x++) {
        xPaths[y][x] = row.get(x + 1);
      }
    }
    return xPaths;
  }

  private Filter[][] createFilterArray(ExpandedHeader[][] axis) throws IOlapException {
    Filter[][] result = new Filter[axis.length][];
    // headerFilter lives outside both loops, so a null header cell receives the filter last
    // assigned, whether from an earlier level of the same path or from the previous path; before
    // any header it is an empty filter of the model.
    Filter headerFilter = new Filter(model);
    for (int y = 0; y < axis.length; y++) {
      checkInterrupt();
      result[y] = new Filter[axis[y].length];
      for (int x = 0; x < axis[y].length; x++) {
        if (axis[y][x] != null) {
          ExpandedHeader header = axis[y][x];
          headerFilter = header.getFilter();
          if (headerFilter != null) {
            // Dimensions already set by the base filter are dropped from the header filter, then
            // the header's own key is set, so the header filter carries only what the axis adds.
            headerFilter.keepDifferentDimensions(filter);
            headerFilter.setKey(header.getKey());
          }
        }
        result[y][x] = headerFilter;
      }
    }
    return result;
  }

  private Filter[][] createCompleteFilterArray(Filter[][] f) throws IOlapException {
    Filter[][] result = new Filter[f.length][];
    for (int y = 0; y < f.length; y++) {
      checkInterrupt();
      result[y] = new Filter[f[y].length];
      for (int x = 0; x < f[y].length; x++) {
        // inherit is called once per cell, then setKeys overlays that cell's axis keys onto the
        // result.
        result[y][x] = filter.inherit();
        result[y][x].setKeys(f[y][x]);
      }
    }
    return result;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Corner cells get the base filter, header cells the complete filter of their own header, and
   * body cells a combination of both axes. The result is memoized for the last (x, y), so two
   * successive calls for the same cell return the same object.
   */
  public Filter getFilter(int x, int y) {
    if (lastFilterX == x && lastFilterY == y) {
      return lastFilter;
    }
    lastFilterX = x;
    lastFilterY = y;
    if (y < xHeaderSize && x < yHeaderSize) {
      return lastFilter = filter;
    } else if (y < xHeaderSize) {
      return lastFilter = xCompleteFilters[x - yHeaderSize][y];
    } else if (x < yHeaderSize) {
      return lastFilter = yCompleteFilters[y - xHeaderSize][x];
    } else {
      Filter yFilter = null, yCompleteFilter = null;
      // In a body cell x >= yHeaderSize, so maxX is always yHeaderSize - 1, the deepest y level of
      // the row; maxY below likewise picks the deepest x level.
      if (yHeaderSize > 0) {
        int maxX = Math.min(x, yHeaderSize - 1);
        yFilter = yFilters[y - xHeaderSize][maxX];
        yCompleteFilter = yCompleteFilters[y - xHeaderSize][maxX];
      }
      Filter xFilter = null, xCompleteFilter = null;
      if (xHeaderSize > 0) {
        int maxY = Math.min(y, xHeaderSize - 1);
        xFilter = xFilters[x - yHeaderSize][maxY];
        xCompleteFilter = xCompleteFilters[x - yHeaderSize][maxY];
      }

      // The lower-priority axis supplies the base through its complete filter and the other axis's
      // header keys are set onto it; on equal priorities the x complete filter is the base.
      // Example: x priority 5 and y priority 2 start from the y complete filter and set the x
      // keys.
      if (maxXPriorities[x - yHeaderSize] > maxYPriorities[y - xHeaderSize]) {
        lastFilter = yCompleteFilter.inherit();
        lastFilter.setKeys(xFilter);
      } else {
        lastFilter = xCompleteFilter.inherit();
        lastFilter.setKeys(yFilter);
      }
      return lastFilter;
    }
  }

  /**
   * Collects keys of the base filter, the deepest y filter of grid row y and the deepest x filter
   * of every body column into one set, so the row filter spans all columns. y is a grid row and
   * must be at least xHeaderSize when y headers exist.
   */
  public Filter getRowFilter(int y) throws IOlapException {
    Set<Key> keys = new HashSet<Key>();
    filter.addTo(keys);
    if (yHeaderSize > 0) {
      yFilters[y - xHeaderSize][yHeaderSize - 1].addTo(keys);
    }
    if (xHeaderSize > 0) {
      for (int x = yHeaderSize; x < width; x++) {
        xFilters[x - yHeaderSize][xHeaderSize - 1].addTo(keys);
      }
    }
    return new Filter(filter, keys);
  }

  /**
   * Returns the deepest-level x filter of grid column x, or the base filter when there are no x
   * header rows.
   */
  public Filter getXFilter(int x) throws IOlapException {
    if (xHeaderSize == 0) {
      return filter;
    }
    return xFilters[x - yHeaderSize][xHeaderSize - 1];
  }

  public int getXPriority(int x) throws IOlapException {
    return maxXPriorities[x - yHeaderSize];
  }

  /**
   * Searches from the deepest level upwards and returns the first header with a compiled header,
   * so an inner header's definition hides an outer one; null if none has one.
   */
  public CompiledHeader getXHeader(int x) throws IOlapException {
    for (int y = xHeaderSize - 1; y >= 0; y--) {
      ExpandedHeader h = xPaths[x - yHeaderSize][y];
      if (h != null) {
        CompiledHeader c = h.getCompiledHeader();
        if (c != null) {
          return c;
        }
      }
    }
    return null;
  }

  public Filter getYFilter(int y) throws IOlapException {
    if (yHeaderSize == 0) {
      return filter;
    }
    return yFilters[y - xHeaderSize][yHeaderSize - 1];
  }

  public int getYPriority(int y) throws IOlapException {
    return maxYPriorities[y - xHeaderSize];
  }

  public CompiledHeader getYHeader(int y) throws IOlapException {
    for (int x = yHeaderSize - 1; x >= 0; x--) {
      ExpandedHeader h = yPaths[y - xHeaderSize][x];
      if (h != null) {
        CompiledHeader c = h.getCompiledHeader();
        if (c != null) {
          return c;
        }
      }
    }
    return null;
  }

  /**
   * Routes by region: body cells use the body attributes of the axis headers, top and left header
   * cells their own header, and cells before both header sizes the corner settings of the query.
   */
  public final Expression getExpression(final int x, int y, int attribute) throws IOlapException {
    if (x >= yHeaderSize) {
      if (y >= xHeaderSize) {
        return getBodyExpression(x, y, attribute);
      } else {
        return getHeaderExpression(x, y, attribute);
      }
    } else {
      if (y >= xHeaderSize) {
        if (x >= yHeaderSize) {
          return getBodyExpression(x, y, attribute);
        } else {
          return getHeaderExpression(x, y, attribute);
        }
      } else {
        return getCornerExpression(x, y, attribute);
      }
    }
  }

  /**
   * Corner attributes come from the query's corner settings, parsed as expressions of the expected
   * type; width and height are taken from a header of that column or row.
   */
  private Expression getCornerExpression(final int x, final int y, int attribute) throws IOlapException {
    Expression valueExpression;
    switch (attribute) {
      case CompiledHeader.ATTRIBUTE_VALUE:
        // If the corner text parses to null, the first title expression found is used: first among
        // the y headers at this column's level, row by row, then among the x headers at this row's
        // level; otherwise an empty constant list.
        valueExpression = model.parseSecureExpression(getProcess(), query.getCornertext(), Expression.TYPE_STRING,
                "Expression of type 'string' expected in cornertext-attribute");
        if (valueExpression != null) {
          return valueExpression;
        }
        for (int cy = xHeaderSize; cy < height; cy++) {
          valueExpression = getExpression(x, cy, CompiledHeader.ATTRIBUTE_TITLE);
          if (valueExpression != null) {
            return valueExpression;
          }
        }
        for (int cx = yHeaderSize; cx < width; cx++) {
          valueExpression = getExpression(cx, y, CompiledHeader.ATTRIBUTE_TITLE);
          if (valueExpression != null) {
            return valueExpression;
          }
        }
        return new ConstValueExpression(model, new ArrayList());

      case CompiledHeader.ATTRIBUTE_ALIGN:
        return model.parseSecureExpression(getProcess(), query.getCorneralign(), Expression.TYPE_STRING,
                "Expression of type 'string' expected in corneralign-attribute");
      case CompiledHeader.ATTRIBUTE_FONT:
        return model.parseSecureExpression(getProcess(), query.getCornerfont(), Expression.TYPE_STRING,
                "Expression of type 'string' expected in cornerfont-attribute");
      case CompiledHeader.ATTRIBUTE_SIZE:
        return model.parseSecureExpression(getProcess(), query.getCornerfontsize(), Expression.TYPE_INTEGER,
                "Expression of type 'integer' expected in cornersize-attribute");
      case CompiledHeader.ATTRIBUTE_WEIGHT:
        return model.parseSecureExpression(getProcess(), query.getCornerfontweight(), Expression.TYPE_STRING,
                "Expression of type 'string' expected in cornerfontweight-attribute");
      case CompiledHeader.ATTRIBUTE_COLOR:
        return model.parseSecureExpression(getProcess(), query.getCornercolor(), Expression.TYPE_STRING,
                "Expression of type 'string' expected in cornercolor-attribute");
      case CompiledHeader.ATTRIBUTE_BACKGROUND:
        return model.parseSecureExpression(getProcess(), query.getCornerbackground(), Expression.TYPE_STRING,
                "Expression of type 'string' expected in cornerbackground-attribute");
      case CompiledHeader.ATTRIBUTE_LEFTBORDERCOLOR:
        return model.parseSecureExpression(getProcess(), query.getCornerleftcolor(), Expression.TYPE_STRING,
                "Expression of type 'string' expected in cornerleftcolor-attribute");
      case CompiledHeader.ATTRIBUTE_RIGHTBORDERCOLOR:
        return model.parseSecureExpression(getProcess(), query.getCornerrightcolor(), Expression.TYPE_STRING,
                "Expression of type 'string' expected in cornerrightcolor-attribute");
      case CompiledHeader.ATTRIBUTE_TOPBORDERCOLOR:
        return model.parseSecureExpression(getProcess(), query.getCornertopcolor(), Expression.TYPE_STRING,
                "Expression of type 'string' expected in cornertopcolor-attribute");
      case CompiledHeader.ATTRIBUTE_BOTTOMBORDERCOLOR:
        return model.parseSecureExpression(getProcess(), query.getCornerbottomcolor(), Expression.TYPE_STRING,
                "Expression of type 'string' expected in cornerbottomcolor-attribute");
      case CompiledHeader.ATTRIBUTE_VALIGN:
        return model.parseSecureExpression(getProcess(), query.getCornervalign(), Expression.TYPE_STRING,
                "Expression of type 'string' expected in cornervalign-attribute");

      // Takes attribute 27 from the first row that has a y header in this column. If that header
      // has no compiled header, the result is null.
      case CompiledHeader.ATTRIBUTE_WIDTH:
        for (int cy = 0; cy < yPaths.length; cy++) {
          final ExpandedHeader header = yPaths[cy][x];
          if (header != null) {
            CompiledHeader compiled = header.getCompiledHeader();
            return compiled == null ? null : compiled.getExpression(CompiledHeader.ATTRIBUTE_WIDTH);
          }
        }
        return null;
      // Mirror of the width case: the first column with an x header at level y supplies the
      // height, or null if that header has no compiled header.
      case CompiledHeader.ATTRIBUTE_HEIGHT:
        for (int cx = 0; cx < xPaths.length; cx++) {
          final ExpandedHeader header = xPaths[cx][y];
          if (header != null) {
            CompiledHeader compiled = header.getCompiledHeader();
            return compiled == null ? null : compiled.getExpression(CompiledHeader.ATTRIBUTE_HEIGHT);
          }
        }
        return null;
      default:
        return null;
    }
  }

  /**
   * Returns the header's own expression for the attribute; only the value attribute has a fallback
   * when none is defined.
   */
  private Expression getHeaderExpression(int x, int y, int attribute) throws IOlapException {
    ExpandedHeader header = getHeader(x, y);
    if (header == null) {
      return null;
    }
    CompiledHeader cHeader = header.getCompiledHeader();
    if (cHeader == null) {
      return null;
    }

    Expression expression = cHeader.getExpression(attribute);
    if (expression != null) {
      return expression;
    }

    switch (attribute) {
      case CompiledHeader.ATTRIBUTE_VALUE:
        // A group-by header shows the result of FirstFunction over its grouping expression, called
        // with a constant list holding 1 as second parameter.
        if (cHeader.getGroupByExpression() != null) {
          FirstFunction df = new FirstFunction(model, new FirstSignature());
          df.addParameter(cHeader.getGroupByExpression());
          List<Long> v = new ArrayList<Long>();
          v.add(new Long(1));
          df.addParameter(new ConstValueExpression(model, v));
          return df;
        }
        // A header with no key shows an empty string.
        if (header.getKey() == null) {
          return new ConstValueExpression(model, "");
        }

        expression = new ConstValueExpression(model, header.getKey().getCaption());
        Dimension dimension = header.getKey().getDimension();
        // Keys of a fact dimension that carry a "__unit" attribute show the unit after the
        // caption, e.g. caption Revenue with unit EUR becomes "Revenue (EUR)".
        if (dimension.isFactDimension() == true) {
          Object unit = header.getKey().getAttribute("__unit");
          if (unit != null) {
            expression = new ConstValueExpression(model, header.getKey().getCaption() + " (" + unit + ")");
          }
        }
        return expression;
      default:
        return null;
    }
  }

  private Expression getHeaderExpression(ExpandedHeader header, int attribute) throws IOlapException {
    if (header == null) {
      return null;
    }
    CompiledHeader cHeader = header.getCompiledHeader();
    if (cHeader == null) {
      return null;
    }
    return cHeader.getExpression(attribute);
  }

  /**
   * Body attributes are looked up at attribute + COUNT_ATTRIBUTES in the header, so the same
   * number can mean different things for header cells and body cells. The existingExpressions
   * check skips the header walk when no header on either axis defines it.
   */
  private Expression getBodyExpression(int x, int y, int attribute) throws IOlapException {
    if (!existingExpressions[attribute + CompiledHeader.COUNT_ATTRIBUTES]) {
      return null;
    }
    return findBodyExpression(x, y, attribute + CompiledHeader.COUNT_ATTRIBUTES);
  }

  /**
   * The axis with the strictly higher maximum z-order is asked first and the other is the
   * fallback; on a tie the y axis goes first. Example: x priority 3 against y priority 3 looks in
   * the y row before the x column.
   */
  private Expression findBodyExpression(int x, int y, int attribute) throws IOlapException {
    Expression expression = null;
    if (maxXPriorities[x - yHeaderSize] > maxYPriorities[y - xHeaderSize]) {
      expression = findExpressionInXHeader(x, attribute);
      if (expression == null) {
        expression = findExpressionInYHeader(y, attribute);
      }
    } else {
      expression = findExpressionInYHeader(y, attribute);
      if (expression == null) {
        expression = findExpressionInXHeader(x, attribute);
      }
    }
    return expression;
  }

  /**
   * Walks the row's y levels from deepest to outermost, so the innermost header with an expression
   * wins. y is a grid row, offset by xHeaderSize.
   */
  private Expression findExpressionInYHeader(int y, int attribute) throws IOlapException {
    if (yHeaderSize == 0) {
      return null;
    }
    for (int cx = yHeaderSize - 1; cx >= 0; cx--) {
      Expression e = getHeaderExpression(yPaths[y - xHeaderSize][cx], attribute);
      if (e != null) {
        return e;
      }
    }
    return null;
  }

  private Expression findExpressionInXHeader(int x, int attribute) throws IOlapException {
    if (xHeaderSize == 0) {
      return null;
    }
    for (int cy = xHeaderSize - 1; cy >= 0; cy--) {
      Expression e = getHeaderExpression(xPaths[x - yHeaderSize][cy], attribute);
      if (e != null) {
        return e;
      }
    }
    return null;
  }

  public int getXHeaderSize() {
    return xHeaderSize;
  }

  public int getYHeaderSize() {
    return yHeaderSize;
  }

  public String getId(int x, int y) {
    ExpandedHeader header = getHeader(x, y);
    if (header == null) {
      return null;
    }
    return header.getDrillId();
  }

  /**
   * Returns a header only for top and left header cells; corner and body cells give null. Memoized
   * for the last coordinate like getFilter.
   */
  public ExpandedHeader getHeader(int x, int y) {
    if (lastHeaderX == x && lastHeaderY == y) {
      return lastHeader;
    }
    lastHeaderX = x;
    lastHeaderY = y;
    if (y < xHeaderSize && x >= yHeaderSize) {
      lastHeader = xPaths[x - yHeaderSize][y];
    } else if (x < yHeaderSize && y >= xHeaderSize) {
      lastHeader = yPaths[y - xHeaderSize][x];
    } else {
      lastHeader = null;
    }
    return lastHeader;
  }

  /**
   * Registers the coordinate in the matrix's MatrixData for the duration of the evaluation; popXY
   * in finally keeps push and pop paired even when evaluation throws.
   */
  public Object getValue(Matrix matrix, int x, int y) throws IOlapException {
    MatrixData matrixData = (MatrixData) matrix.getUserObject();
    matrixData.setXY(x, y, y);
    try {
      return getValue(matrix, getFilter(x, y), x, y);
    } finally {
      matrixData.popXY();
    }
  }

  /**
   * Without a value expression the raw matrix values for the filter are used. With one, the result
   * is memoized per coordinate and a nested evaluation of the same cell is cut off. An AccessError
   * turns into the text "VALUE HIDDEN" instead of a value.
   */
  public Object getValue(Matrix matrix, Filter cellFilter, int x, int y) throws IOlapException {
    try {
      Expression valueExpression = getExpression(x, y, CompiledHeader.ATTRIBUTE_VALUE);
      Iterator<?> values;
      if (valueExpression == null) {
        values = matrix.getValue(cellFilter, false);
        return getFirstValue(cellFilter, values);
      } else {
        // x goes into the high 32 bits and y into the low ones; for x = 3, y = 5 the key is
        // 12884901893. y is not masked, so it has to be non-negative.
        long evalKey = (((long) x) << 32l) | y;
        // A cell reached again while its own expression is still computing would recurse without
        // end; this returns null with a warning instead.
        if (evalCoordinates.contains(evalKey)) {
          Log.warn("Recursive evaluation of cell " + x + "/" + y);
          return null;
        }
        evalCoordinates.add(evalKey);
        try {
          // A hit returns the cached result even if cellFilter differs from the one it was
          // computed with, since the key holds only the coordinate.
          Object result = valueCache.get(evalKey);
          if(result != null) {
            if(result == CACHE_NULL) {
              return null;
            } else {
              return result;
            }
          }
          values = valueExpression.calc(getProcess(), matrix, cellFilter);
          result = getFirstValue(cellFilter, values);
          if(result == null) {
            valueCache.put(evalKey, CACHE_NULL);
          } else {
            valueCache.put(evalKey, result);
          }
          return result;
        } finally {
          // Removed in finally so an exception does not leave the cell marked as being evaluated.
          evalCoordinates.remove(evalKey);
        }
      }
    } catch (AccessError e) {
      return "VALUE HIDDEN";
    }
  }

  /**
   * Returns the first non-null value and stops at the second non-null one, which replaces the
   * result with "MULTIPLE VALUES" only when the cell's line dimension key is the root. Example:
   * values null, 7, 9 give "MULTIPLE VALUES" for a root line key, otherwise 7. With no non-null
   * value the result is null.
   */
  private Object getFirstValue(Filter cellFilter, Iterator<?> values) throws IOlapException {
    Object result = null;
    while (values.hasNext()) {
      Object value = values.next();
      if (value == null || result == null) {
        if (value != null) {
          result = value;
        }
      } else {
        if (cellFilter.getKey(model.getLineDimension()).isRoot()) {
          result = "MULTIPLE VALUES";
        }
        break;
      }
    }
    return result;
  }

  /**
   * True for top and left header cells, false for corner and body cells.
   */
  public final boolean isHeader(int x, int y) {
    if (x < yHeaderSize && y >= xHeaderSize || x >= yHeaderSize && y < xHeaderSize) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean isCorner(int x, int y) {
    if (x < yHeaderSize && y < xHeaderSize) {
      return true;
    } else {
      return false;
    }
  }

  public boolean hasDrilldown(int x, int y) {
    ExpandedHeader header = getHeader(x, y);
    if (header == null) {
      return false;
    } else {
      return header.hasDrilldown();
    }
  }

  public boolean hasDrilldownOptions(int x, int y) {
    ExpandedHeader header = getHeader(x, y);
    if (header == null) {
      return false;
    } else {
      return header.hasDrilldownOptions();
    }
  }

  /**
   * Evaluates a display attribute of the cell to a string, or null when it is not defined. Some
   * attributes have special handling; the rest go through ExpressionHelper.evalString. An
   * AccessError on any attribute gives null.
   */
  public String getAttribute(int attribute, Matrix matrix, int x, int y, Filter cellFilter) throws IOlapException {
    try {
      switch (attribute) {
      case CompiledHeader.ATTRIBUTE_ASSERTION:
        Expression assertionExpression = getExpression(x, y, CompiledHeader.ATTRIBUTE_ASSERTION);
        if (assertionExpression != null) {
          Iterator<?> assertionValues = assertionExpression.calc(getProcess(), matrix, cellFilter);
          if (assertionValues.hasNext()) {
            Object assertionValue = assertionValues.next();
            // Maps the first value to a trend mark: at most -1 is "--", between -1 and 0 is "-",
            // at least 1 is "++", between 0 and 1 is "+". Exactly 0, a non-number or no value
            // gives null. Example: -0.4 gives "-", 2 gives "++".
            if (assertionValue instanceof Number) {
              double doubleValue = ((Number) assertionValue).doubleValue();
              if (doubleValue <= -1) {
                return "--";
              } else if (doubleValue < -0) {
                return "-";
              } else if (doubleValue >= 1) {
                return "++";
              } else if (doubleValue > 0) {
                return "+";
              }
            }
          }
        }
        return null;
      case CompiledHeader.ATTRIBUTE_ENABLEINPUT:
        // input is only enabled if every key of the cell is granted
        Expression inputExpression = getExpression(x, y, CompiledHeader.ATTRIBUTE_ENABLEINPUT);
        if (inputExpression != null) {
          Iterator<?> inputValue = inputExpression.calc(getProcess(), matrix, cellFilter);
          if (BooleanHelper.containsTrue(inputValue)) {
            for (Key key : cellFilter.getKeys()) {
              if (!key.getDimension().checkGrant(getProcess(), matrix, cellFilter, key, true)) {
                return null;
              }
            }
            // The code of the filter's first coordinate is returned as the input target; a filter
            // without coordinates gives null, so input stays disabled.
            Iterator<Coordinate> coordinates = cellFilter.iterator();
            if (coordinates.hasNext()) {
              return coordinates.next().getCodeAsString();
            } else {
              return null;
            }
          }
        }
        return null;
      case CompiledHeader.ATTRIBUTE_VISIBLE:
        Expression visibleExpression = getExpression(x, y, CompiledHeader.ATTRIBUTE_VISIBLE);
        if (visibleExpression == null) {
          return null;
        }
        Iterator<?> values = visibleExpression.calc(getProcess(), matrix, cellFilter);
        // Any true value makes the cell visible; without an expression visibility is left
        // undecided with null.
        return BooleanHelper.containsTrue(values) ? "true" : "false";
      case CompiledHeader.ATTRIBUTE_LINK:
        // link without its parameters
        String link = ExpressionHelper.evalString(getProcess(), getExpression(x, y, CompiledHeader.ATTRIBUTE_LINK), matrix, cellFilter);
        if (link == null) {
          return null;
        }
        int paramPos = link.indexOf("?");
        if (paramPos != -1) {
          link = link.substring(0, paramPos);
        }
        return link;
      case CompiledHeader.ATTRIBUTE_LINKPARAMETERS:
        // link parameters, extended by the keys of the cell
        link = ExpressionHelper.evalString(getProcess(), getExpression(x, y, CompiledHeader.ATTRIBUTE_LINK), matrix, cellFilter);
        if (link == null) {
          return null;
        }
        String linkParameter = null;
        // The query part after '?' starts the parameter list; a link without '?' starts with none.
        paramPos = link.indexOf("?");
        if (paramPos != -1) {
          linkParameter = link.substring(paramPos + 1);
        }
        Collection<Key> linkKeys = null;
        Expression linkKeysExpression = getExpression(x, y, CompiledHeader.ATTRIBUTE_LINKKEYS);
        // A link-keys expression replaces the default, and only Key elements of its result are
        // used. Otherwise the cell filter's keys are used minus those of the line dimension.
        if (linkKeysExpression != null) {
          linkKeys = new ArrayList<Key>();
          Iterator<?> i = linkKeysExpression.calc(getProcess(), matrix, cellFilter);
          while (i.hasNext()) {
            Object element = i.next();
            if (element != null && element instanceof Key) {
              linkKeys.add((Key) element);
            }
          }
        } else {
          linkKeys = cellFilter.getKeys();
          linkKeys.removeAll(cellFilter.getKeys(matrix.getModel().getLineDimension()));
        }
        // Root keys are skipped; every other key appends name=id, with '&' between parameters.
        // Example: link "report?a=1" and a key of dimension Region with id north give
        // "a=1&Region=north"; no query part and no usable key give null.
        for (Key key : linkKeys) {
          if (key != null && !key.isRoot()) {
            if (linkParameter == null) {
              linkParameter = "";
            } else {
              linkParameter += "&";
            }
            linkParameter += key.getDimension().getName();
            linkParameter += "=";
            linkParameter += URLHelper.encodeURL(key.getId());
          }
        }
        return linkParameter;
      default:
        Expression expression = getExpression(x, y, attribute);
        if (expression == null) {
          return null;
        }
        return ExpressionHelper.evalString(getProcess(), expression, matrix, cellFilter);

      }
    } catch (AccessError e) {
      return null;
    }
  }

  /**
   * A top header cell spans down to the last header row when the level below it in the same column
   * is empty. Example: xHeaderSize 3, a header at y = 0 and none at y = 1 give a span of 3. The
   * last header row, body cells and cells without header span 1.
   */
  public int getRowSpan(int x, int y) {
    if (y >= xHeaderSize - 1) {
      return 1;
    }
    ExpandedHeader header = getHeader(x, y);
    if (header == null) {
      return 1;
    }
    if (getHeader(x, y + 1) == null) {
      return xHeaderSize - y;
    } else {
      return 1;
    }
  }

  /**
   * Same rule as getRowSpan applied to left header cells across levels: a cell spans to the last
   * header column when the next level to its right is empty.
   */
  public int getColSpan(int x, int y) {
    if (x >= yHeaderSize - 1) {
      return 1;
    }
    ExpandedHeader header = getHeader(x, y);
    if (header == null) {
      return 1;
    }
    if (getHeader(x + 1, y) == null) {
      return yHeaderSize - x;
    } else {
      return 1;
    }
  }

  /**
   * Hides header cells that have no header, which includes positions covered by a neighbour's row
   * or column span.
   */
  public boolean isVisible(int x, int y) {
    if (isHeader(x, y) && getHeader(x, y) == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Uses the same priority order as findBodyExpression but reports which axis defines the
   * attribute. The attribute number is used as given, without the COUNT_ATTRIBUTES offset that
   * getBodyExpression adds.
   */
  public int getAttributeSource(int x, int y, int attribute) throws IOlapException {
    if (maxXPriorities[x - yHeaderSize] > maxYPriorities[y - xHeaderSize]) {
      if (findExpressionInXHeader(x, attribute) != null) {
        return AXIS_X;
      } else if (findExpressionInYHeader(y, attribute) != null) {
        return AXIS_Y;
      }
    } else {
      if (findExpressionInYHeader(y, attribute) != null) {
        return AXIS_Y;
      } else if (findExpressionInXHeader(x, attribute) != null) {
        return AXIS_X;
      }
    }
    return AXIS_NONE;
  }

  /**
   * Replaces each y path whose headers carry a non-root line dimension key with one copied row per
   * counted line, then rebuilds the y-derived arrays. When no such key exists the axis is left
   * untouched.
   */
  public void expandLines(Matrix matrix, int maxResultSize) throws IOlapException {
    Dimension lineDimension = model.getLineDimension();
    boolean needExpand = false;
    for (int y = 0; y < yPaths.length; y++) {
      for (int x = 0; x < yHeaderSize; x++) {
        ExpandedHeader wrapper = yPaths[y][x];
        if (wrapper == null) {
          continue;
        }
        Key lineKey = wrapper.getFilter().getKey(lineDimension);
        if (lineKey == null || lineKey.isRoot()) {
          continue;
        }
        needExpand = true;
        break;
      }
      if (needExpand) {
        break;
      }
    }
    if (!needExpand) {
      return;
    }
    List<ExpandedHeader[]> newAxis = new ArrayList<ExpandedHeader[]>();
    for (int y = 0; y < yPaths.length; y++) {
      boolean rowAdded = false;
      for (int x = 0; x < yHeaderSize; x++) {
        ExpandedHeader wrapper = yPaths[y][x];
        if (wrapper == null) {
          continue;
        }
        Key lineKey = wrapper.getFilter().getKey(lineDimension);
        if (lineKey == null || lineKey.isRoot()) {
          continue;
        }
        if (!lineKey.getId().equals("0")) {
          Log.warn("LINE_DIMENSION ist not 0");
        }
        // Lines are counted over all body columns of this row, using the source coordinates of a
        // value expression when present or the cell filter itself; countLines receives the running
        // count and returns the updated one.
        long lineCount = 0;
        for (int x2 = yHeaderSize; x2 < width; x2++) {
          Filter cellFilter = getFilter(x2, y + xHeaderSize);
          Iterator<Filter> sourceFilters;
          Expression expression = getExpression(x2, y + xHeaderSize, CompiledHeader.ATTRIBUTE_VALUE);
          if (expression != null) {
            sourceFilters = expression
                    .getSourceCoordinates(getProcess(), matrix, cellFilter);
          } else {
            sourceFilters = new SingleValueIterator<Filter>(cellFilter);
          }
          while (sourceFilters.hasNext()) {
            checkInterrupt();
            final Filter sourceFilter = sourceFilters.next();
            lineCount = matrix.countLines(sourceFilter, lineCount);
            if (Log.isTrace()) {
              Log.trace("Filter " + sourceFilter + " --> " + lineCount + " lines");
            }
          }
        }
        // Keys with ids "1" to lineCount are looked up in the line dimension; the TreeSet orders
        // them and merges duplicates. Example: a count of 3 produces three rows with line keys 1,
        // 2 and 3.
        Set<Key> lineNumbers = new TreeSet<Key>();
        for (long n = 1; n <= lineCount; n++) {
          lineNumbers.add(lineDimension.findKey(getProcess(), Long.toString(n)));
        }
        Log.debug("Expanding Line-Dimension to " + lineNumbers.size() + " rows");
        for (Key lineNumber : lineNumbers) {
          ExpandedHeader[] newRow = new ExpandedHeader[yHeaderSize];
          for (int x2 = 0; x2 < yHeaderSize; x2++) {
            if (yPaths[y][x2] == null) {
              continue;
            }
            // Each level gets getCopy of its header and of its filter, and the line key is set on
            // the filter copy before it is attached to the new header.
            newRow[x2] = yPaths[y][x2].getCopy();
            Filter rowFilter = newRow[x2].getFilter().getCopy();
            rowFilter.setKey(lineNumber);
            newRow[x2].setFilter(rowFilter, lineNumber);
          }
          newAxis.add(newRow);
          checkInterrupt();
        }
        rowAdded = true;
        // Only the first level carrying a line key drives the expansion; the row's other levels
        // are copied along with it.
        break;
      }
      if (!rowAdded) {
        newAxis.add(yPaths[y]);
      }
      // Checked after each source row, so reaching maxResultSize rows, expanded or not, throws.
      // Example: maxResultSize 1000 fails as soon as the new axis holds 1000 rows.
      if (newAxis.size() >= maxResultSize) {
        throw new IOlapError("Table has too many rows (>" + maxResultSize + ")");
      }
    }
    // Height and y-derived arrays follow the new paths, and the memo coordinates are reset because
    // the same (x, y) may now name a different row.
    yPaths = newAxis.toArray(new ExpandedHeader[][] {});
    yFilters = createFilterArray(yPaths);
    yCompleteFilters = createCompleteFilterArray(yFilters);
    height = xHeaderSize + yPaths.length;
    maxYPriorities = calcMaxPriorities(yPaths);
    lastFilterY = -1;
    lastFilterX = -1;
    lastHeaderY = -1;
    lastHeaderX = -1;
  }

  /**
   * Sorts rows first and then columns, each only when some header on that axis has a sort
   * expression. After each pass the derived arrays and caches are rebuilt, since filters and
   * values keyed by coordinate would point at the old positions.
   */
  public void sort(Matrix matrix) throws IOlapException {
    // Each Log.push is matched by a pop in finally, so the log nesting is restored even if sorting
    // throws.
    Log.push(Log.debug("Sorting cells"));
    try {
      if (mustSort(yPaths)) {
        Log.push(Log.debug("Sorting vertically"));
        try {
          AxisSorter vSorter = new AxisSorter(getProcess(), matrix, this, yPaths, true, xHeaderSize, yHeaderSize);
          yPaths = vSorter.sort();
          height = xHeaderSize + yPaths.length;
          yFilters = createFilterArray(yPaths);
          yCompleteFilters = createCompleteFilterArray(yFilters);
          maxYPriorities = calcMaxPriorities(yPaths);
          lastFilterY = -1;
          lastFilterX = -1;
          lastHeaderY = -1;
          lastHeaderX = -1;
          // valueCache is keyed by coordinate, so values computed before the reorder would
          // otherwise be returned for the wrong cells.
          valueCache.clear();
          evalCoordinates.clear();
        } finally {
          Log.pop();
        }
      }
      if (mustSort(xPaths)) {
        Log.push(Log.debug("Sorting horizontally"));
        try {
          AxisSorter hSorter = new AxisSorter(getProcess(), matrix, this, xPaths, false, xHeaderSize, yHeaderSize);
          xPaths = hSorter.sort();
          width = yHeaderSize + xPaths.length;
          xFilters = createFilterArray(xPaths);
          xCompleteFilters = createCompleteFilterArray(xFilters);
          maxXPriorities = calcMaxPriorities(xPaths);
          lastFilterY = -1;
          lastFilterX = -1;
          lastHeaderY = -1;
          lastHeaderX = -1;
          valueCache.clear();
          evalCoordinates.clear();
        } finally {
          Log.pop();
        }
      }
    } finally {
      Log.pop();
    }
  }

  /**
   * True as soon as any compiled header on the axis defines a sort expression; null headers and
   * headers without compiled header are skipped.
   */
  private boolean mustSort(ExpandedHeader[][] paths) {
    for (int y = 0; y < paths.length; y++) {
      for (int x = 0; x < paths[y].length; x++) {
        ExpandedHeader wrapper = paths[y][x];
        if (wrapper == null) {
          continue;
        }
        CompiledHeader header = wrapper.getCompiledHeader();
        if (header == null) {
          continue;
        }
        if (header.getSortExpression() != null) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The base filter given to the constructor, without any header keys.
   */
  public Filter getBasicFilter() {
    return filter;
  }
}
