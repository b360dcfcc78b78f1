/*
 * Reorders the rows of an expanded header axis by sort values computed per header cell. For each
 * header with a sort expression, sort() pushes that cell's matrix position into the shared
 * MatrixData and evaluates the sort and descending expressions under the cell's filter. The result
 * is wrapped in a HeaderWrapper linked to the wrapper of its drill parent. Each row becomes a
 * Sorter in a TreeSet, which compares rows column by column, and the ordered rows are copied into
 * a new array.
 */
package de.dorlevex.queryprocessor.cell;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ProcessExecutor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AxisSorter extends ProcessExecutor {

	/**
	 * Holds one header cell's sort value, its original row index and a link to its drill parent's
	 * wrapper. level counts parent links, with 0 for a wrapper without a parent.
	 */
	private class HeaderWrapper implements Comparable<HeaderWrapper> {
		
		private ExpandedHeader header;
		private HeaderWrapper parent;
		private int level;
		private int index;
		private Object value;
		private boolean descending;
		
		public HeaderWrapper(ExpandedHeader header, HeaderWrapper parent, int index, Object value, boolean descending) {
			this.header = header;
			this.index = index;
			this.value = value;
			this.descending = descending;
			if (parent!=null) {
				this.parent = parent;
				this.level = parent.level + 1;				
			}
		}
		
		/**
		 * Headers that are missing, or that come from different compiled headers, keep their
		 * original row order. Otherwise both sides are raised to ancestors sharing one parent, so
		 * children are ordered within their parent group by their ancestors' values.
		 */
		public int compareTo(HeaderWrapper s2) {
			HeaderWrapper s1 = this;
			if (s1.header==null || s2.header==null) {
				return s1.index - s2.index;
			}
			if (s1.header.getCompiledHeader() != s2.header.getCompiledHeader()) {
				return s1.index - s2.index;
			}
			// Gemeinsamen Elternorder finden
			while (s1.parent != s2.parent) {
				if (s1.level > s2.level) {
					s1 = s1.parent;
					continue;
				}
				if (s2.level > s1.level) {
					s2 = s2.parent;
					continue;
				}
				s1 = s1.parent;
				s2 = s2.parent;				
			}
			
			Object o1 = s1.value;			
			Object o2 = s2.value;
			// The first side's descending flag sets the direction for the comparison.
			int factor = s1.descending ? -1 : +1;
			if (o1==null && o2==null) {
				return s1.index - s2.index;
			}
			// Null values sort before non-null ones when ascending and after them when descending.
			if (o1==null) {
				return -1 * factor;
			}
			if (o2==null) {
				return +1 * factor;
			}
			// Numbers of any type are widened to Double so, for example, an Integer and a Long
			// compare by value. Values of differing classes otherwise fall back to row order.
			if (o1 instanceof Number) {
				o1 = new Double(((Number)o1).doubleValue());
			}
			if (o2 instanceof Number) {
				o2 = new Double(((Number)o2).doubleValue());
			}
			if (o1 instanceof Comparable && o2 instanceof Comparable) {
				Comparable<Object> c1 = (Comparable<Object>)o1;
				Comparable<Object> c2 = (Comparable<Object>)o2;
				if (c1.getClass()==c2.getClass()) {
					return c1.compareTo(c2) * factor;
				}
			}			
			return s1.index - s2.index;			
		}		
		
	}
	
	private class Sorter implements Comparable<Sorter> {
		
		private ExpandedHeader[] row;
		private HeaderWrapper[] wrappers;
		private int index;
		
		Sorter(ExpandedHeader[] row, HeaderWrapper[] wrappers, int index) {
			this.row = row;
			this.wrappers = wrappers;
			this.index = index;
		}

		/**
		 * Columns where either row has no wrapper are skipped, and the first non-zero column
		 * decides. Ties fall back to the original row index, so no two rows compare equal and the
		 * TreeSet keeps every row.
		 */
		public int compareTo(Sorter s2) {
			for (int x=0; x<wrappers.length; x++) {
				// Kann es mehrere Sortierregeln in einer Dimension geben?
				// Vermutlich nicht in der Praxis.
				if (wrappers[x]==null || s2.wrappers[x]==null) {
					continue;
				}
				int compare = wrappers[x].compareTo(s2.wrappers[x]);
				if (compare != 0) {
					return compare;
				}				
			}
			return index - s2.index;
		}		
		
		public ExpandedHeader[] getRow() {
			return row;
		}
		
	}
	
	private CellMatrix cells;
	private Matrix matrix;
	private ExpandedHeader[][] axis;
	private boolean vertical;
	private int xHeaderSize;
	private int yHeaderSize;

	public AxisSorter(IOlapProcess process, Matrix matrix, CellMatrix cells, ExpandedHeader[][] axis, boolean vertical, int xHeaderSize, int yHeaderSize) {
		super(process);
		this.cells = cells;
		this.matrix = matrix;
		this.axis = axis;
		this.vertical = vertical;		
		this.xHeaderSize = xHeaderSize;
		this.yHeaderSize = yHeaderSize;
	}

	@SuppressWarnings("boxing")
	public ExpandedHeader[][] sort() throws IOlapException {
		boolean trace = Log.isTrace();
		Set<Sorter> sortedRows = new TreeSet<Sorter>();		
		MatrixData matrixData = (MatrixData)matrix.getUserObject();
		Map<String,HeaderWrapper> existingWrappers = new HashMap<String, HeaderWrapper>();
		for (int y=0; y<axis.length; y++) {			
			HeaderWrapper[] wrappers = new HeaderWrapper[axis[y].length];
			for (int x=0; x<axis[y].length; x++) {
				ExpandedHeader header = axis[y][x];
				if (header==null || header.getCompiledHeader()==null) {
					continue;
				}
				Expression expression = header.getCompiledHeader().getSortExpression();
				if (expression==null) {
					continue;
				}
				// Converts header coordinates to matrix coordinates. Example: on a vertical axis
				// with xHeaderSize 2, the header at y=3, x=1 maps to matrix position (1, 5).
				int mx = vertical ? x : y+yHeaderSize;
				int my = vertical ? y+xHeaderSize : x;
				// Pushing the position lets functions inside the sort expression read the current
				// cell; the finally block pops it even when evaluation throws.
				matrixData.setXY(mx, my, my);
				try {
					Filter filter = cells.getFilter(mx, my);
					Object sortValue = null;
					boolean descending = false;
					Iterator<?> i = expression.calc(getProcess(), matrix, filter);
					// The sort expression may yield at most one value: none leaves the value null,
					// and more than one is an error.
					if (i.hasNext()) {
						sortValue = i.next();							
						if (i.hasNext()) {
							throw new IOlapError("Ambiguous sort value defined");
						}						
					}
					Expression descendingExpression = header.getCompiledHeader().getDescendingExpression();
					if (descendingExpression!=null) {
						descending = ExpressionHelper.evalSecureBoolean(getProcess(), descendingExpression, matrix, filter, false);
					}
					HeaderWrapper parent = null;
					if (header.getDrillParent()!=null) {
						String parentId = header.getDrillParent().getDrillId();
						// Parents are looked up by drill id among wrappers created so far. A
						// parent from a later row, or one without a sort expression, therefore
						// gives no parent link.
						parent = existingWrappers.get(parentId);
					}
					wrappers[x] = new HeaderWrapper(header, parent, y, sortValue, descending);					
					if (header.getDrillId()!=null) {
						existingWrappers.put(header.getDrillId(), wrappers[x]);
					}
				} finally {
					matrixData.popXY();
				}
			}
			Sorter sorter = new Sorter(axis[y], wrappers, y);
			sortedRows.add(sorter);
		}
		ExpandedHeader[][] newAxis = new ExpandedHeader[sortedRows.size()][];
		int pos = 0;
		for (Sorter sorter: sortedRows) {
			newAxis[pos++] = sorter.getRow();
		}
		return newAxis;
	}

}
