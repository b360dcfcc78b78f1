/*
 * Works on a result grid in which getValue's col argument picks a series and its row argument
 * picks a value within that series. calcSpans merges runs of equal raw values: the first cell of a
 * run gets a colspan or rowspan count, and the cells it absorbs are marked hidden and spanned.
 * hideCorner, removeInvisibleRows and removeInvisibleColumns then hide or drop cells that have
 * nothing visible. Values are compared only by raw string, and two nulls count as equal.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.ValueType;

/**
 * A helper to find out a lot of stuff from the result object (merges, remove invisible columns, ..)
 */
public class ResultHelper {
	/**
	 * Berechnet die Merges (colspans/rowspans)
	 */
	public static void calcSpans(ResultType result, int yAxisWidth, int xAxisHeight, boolean spanAxis, boolean spanData) {
		// Merges the corner block, with series below yAxisWidth and values below xAxisHeight,
		// fully. It then merges the two strips beside it with complete=false, which leaves each
		// strip's last line unmerged. The rowspan pass runs before the colspan pass because
		// colspans look at spanned flags the rowspans set.
		if (spanAxis) {
			// Spans berechnen (Y-Achse)
			calcRowspans(result, 0, 0, xAxisHeight - 1, yAxisWidth - 1, true);
			calcColspans(result, 0, 0, xAxisHeight - 1, yAxisWidth - 1, true);
			calcRowspans(result, 0, yAxisWidth, xAxisHeight - 1, result.seriesCount - 1, false);
			calcColspans(result, xAxisHeight, 0, result.valueCount - 1, yAxisWidth - 1, false);
		}
		// Data cells get rowspans only.
		if (spanData) {
			// Spans berechnen (Daten)
			calcRowspans(result, xAxisHeight, yAxisWidth, result.valueCount - 1, result.seriesCount - 1, true);
		}
	}
	
	/**
	 * Rowspans berechnen
	 */
	private static void calcRowspans(ResultType result, int rowFrom, int colFrom, int rowTo, int colTo, boolean complete) {
		// A range of one series or none has nothing to merge.
		if (colTo <= colFrom)
			return;
		for (int rr = rowFrom; rr <= rowTo; rr++) {
			// Only the last value index of a range with complete=false is excluded from merging.
			boolean last = rr == rowTo && !complete;
			int startRow = colFrom;		// Index des originalen Knotens
			ValueType startNode = getValue(result, rr, startRow);
			for (int cc = colFrom + 1; cc <= colTo; cc++) {
				ValueType node = getValue(result, rr, cc);
				if (node != null) {
					boolean merge = rr == rowFrom;
					// Below the first value index, a merge is allowed only where the previous
					// index was itself merged between this series and the one before. A span
					// therefore never crosses a boundary broken one line up.
					if (!merge) {
						// Gibt es links einen mergebaren Knoten?
						ValueType left = getValue(result, rr - 1, cc);
						if (left.spanned) {
							// Welches ist der Ursprungsknoten?
							ValueType leftOrig = getValue(result, rr - 1, cc - 1);
							if (compareValues(left, leftOrig))
								merge = true;
						}
					}
					// A node that is already an origin or an origin that was absorbed never
					// merges. On a match the count runs from startRow, e.g. a start at series 2
					// with equal values at 3 and 4 gives rowspan "3".
					if (merge && compareValues(node, startNode) && node.rowspan == null && !last && !startNode.spanned) {
						// Rowspan mit zusammenfassen								
						startNode.rowspan = Integer.toString(cc - startRow + 1);
						node.hidden = true;
						node.spanned = true;
						// Hier bleibt startRow/startNode erhalten
					}
					else {
						// Neuer Rowspan beginnt
						startRow = cc;
						startNode = node;
					}
				}
			}
		}
	}
	
	/**
	 * Colspans berechnen
	 */
	private static void calcColspans(ResultType result, int rowFrom, int colFrom, int rowTo, int colTo, boolean complete) {
		// Mirrors calcRowspans: for each series it walks value indices and sets colspan on runs of
		// equal values across those indices.
		if (rowTo <= rowFrom)
			return;
		for (int cc = colFrom; cc <= colTo; cc++) {
			boolean last = cc == colTo && !complete;
			int startCol = rowFrom;		// Index des originalen Knotens
			ValueType startNode = getValue(result, startCol, cc);
			for (int rr = rowFrom + 1; rr <= rowTo; rr++) {
				ValueType node = getValue(result, rr, cc);
				if (node != null) {
					boolean merge = cc == colFrom;
					if (!merge) {
						// Gibt es oben einen mergebaren Knoten?
						ValueType upper = getValue(result, rr, cc - 1);
						if (upper.spanned) {
							// Welches ist der Ursprungsknoten?
							ValueType upperOrig = getValue(result, rr - 1, cc - 1);
							if (compareValues(upper, upperOrig))
								merge = true;
						}
					}
					if (merge && compareValues(node, startNode) && node.colspan == null && !last && !startNode.spanned) {
						// Colspan mit zusammenfassen								
						startNode.colspan = Integer.toString(rr - startCol + 1);
						node.hidden = true;
						node.spanned = true;
						// Hier bleibt startCol/startNode erhalten
					}
					else {
						// Neuer Colspan beginnt
						startCol = rr;
						startNode = node;
					}
				}
			}
		}
	}
	
	/**
	 * Liefert den Wert an der angegebenen Position oder null, wenn es keinen gibt.
	 */
	private static ValueType getValue(ResultType result, int row, int col) {
		// Null when the series or the value index is past the end.
		if (col >= result.series.size())
			return null;
		SeriesType series = result.series.get(col);
		if (row >= series.getValues().size())
			return null;
		return series.getValues().get(row);
	}
    
    /**
     * The first loop hides the values at an index below yAxisWidth in series below xAxisHeight,
     * when that index is hidden in every series from xAxisHeight on. The second hides values below
     * yAxisWidth in a series below xAxisHeight, when all its values from yAxisWidth on are hidden.
     */
    public static void hideCorner(ResultType result, int xAxisHeight, int yAxisWidth) {
        for (int i = 0; i < yAxisWidth; i++) {
            if (isColumnHidden(result, i, xAxisHeight)) {
                for (int j = 0; j < xAxisHeight; j++) {
                    ValueType value = getValue(result, i, j);
                    value.hidden = true;
                }
            }
        }
        for (int i = 0; i < xAxisHeight; i++) {
            if (isRowHidden(result, i, yAxisWidth)) {
                for (int j = 0; j < yAxisWidth; j++) {
                    ValueType value = getValue(result, j, i);
                    value.hidden = true;
                }
            }
        }
    }
    
    /**
     * @param start Beginn ab hier untersuchen (X-Achse = 0, Daten = YAchsenBreite).
     */
    public static boolean isColumnHidden(ResultType result, int column, int start) {
        // True only if every series from start has a hidden value at that index. A series too
        // short makes it false, and an empty range gives true.
        for (int i = start; i < result.series.size(); i++) {
            ValueType value = getValue(result, column, i);
            if (value == null || !value.hidden)
                return false;
        }
        
        return true;
    }
    
    private static boolean isRowHidden(ResultType result, int row, int start) {
    	SeriesType series = result.series.get(row);

        // True when every value from start on is hidden; an empty range gives true.
        for (int i = start; i < series.getValues().size(); i++) {
            ValueType value = series.getValues().get(i);
            if (value == null || !value.hidden)
                return false;
        }
        
        return true;
    }    
    
	private static boolean compareValues(ValueType v1, ValueType v2) {
		return compareStrings(v1.raw, v2.raw);
	}

	private static boolean compareStrings(String v1, String v2) {
		if (v1 == null && v2 == null)
			return true;
		
		if (v1 == null || v2 == null)
			return false;
		
		return v1.equals(v2);
	}
	
	public static void removeInvisibleRows(ResultType result) {
		for (int y = 0; y < result.seriesCount; y++) {
			if (isRowHidden(result, y, 0)) {
				result.series.remove(y);
				// Stepping back rechecks the series that moved into slot y, and seriesCount stays
				// in step with the list.
				y--;
				result.seriesCount--;
			}			
		}		
	}
	
	public static void removeInvisibleColumns(ResultType result) {
		for (int x = 0; x < result.valueCount; x++) {
			if (isColumnHidden(result, x, 0)) {
				for (int y = 0; y < result.seriesCount; y++) {
					SeriesType series = result.series.get(y);
					// Removes index x from each of the first seriesCount series. The x-- then
					// rechecks the value that moved into index x.
					series.values.remove(x);
				}			
				x--;
				result.valueCount--;
			}			
		}				
	}
}
