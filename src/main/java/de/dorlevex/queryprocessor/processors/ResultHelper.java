/*
 * Post-processes a ResultType grid in which cell (x, y) is value x of series y. calcSpans merges
 * runs of equal raw text into rowspan and colspan entries for the header corner and the two header
 * areas, and optionally for the body, marking each absorbed cell hidden and spanned. hideCorner
 * hides corner cells whose whole row or column beyond the headers is hidden. The remove methods
 * drop rows and columns in which every cell is hidden, decrementing the count fields as they go.
 */
package de.dorlevex.queryprocessor.processors;

import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.ValueType;

public class ResultHelper {

	public static void calcSpans(ResultType result, int xHeaderDepth, int yHeaderDepth, boolean spanHeaders, boolean spanBody) {
        if (spanHeaders) {
            // In the corner, rowspans run before colspans, so cells already marked spanned by a
            // rowspan are not merged again sideways.
            calcRowspans(result, 0, 0, yHeaderDepth - 1, xHeaderDepth - 1, true); // corner
            calcColspans(result, 0, 0, yHeaderDepth - 1, xHeaderDepth - 1, true); // corner

            // Header areas pass spanLast false, so the innermost header line (the last x for
            // rowspans, the last y for colspans) is never merged.
            calcRowspans(result, 0, xHeaderDepth, yHeaderDepth - 1, result.seriesCount - 1, false); // xHeader
            calcColspans(result, yHeaderDepth, 0, result.valueCount - 1, xHeaderDepth - 1, false); // yHeader
        }
        if (spanBody) {
            calcRowspans(result, yHeaderDepth, xHeaderDepth, result.valueCount - 1, result.seriesCount - 1, true); // body
        }
    }

    private static void calcRowspans(ResultType result, int minX, int minY, int maxX, int maxY, boolean spanLast) {
        // A range with at most one y position has nothing to merge.
        if (maxY <= minY) { // nix zu verteilen
            return;
        }
        for (int x = minX; x <= maxX; x++) {
            boolean isLastColumn = (x == maxX) && (!spanLast);
            int spanningY = minY;
            ValueType spanningValue = getValue(result, x, spanningY);
            for (int y = minY + 1; y <= maxY; y++) {
                ValueType value = getValue(result, x, y);
                if (value != null) {
                    // A cell may only join a span when its left neighbour is a spanned cell whose
                    // raw text matches the cell above it, e.g. raw A at (x-1, y-1) and a hidden A
                    // at (x-1, y). The first column of the range always qualifies. This keeps
                    // inner header levels from merging across an outer boundary.
                    boolean isParentSpanned = (x == minX); // for corner, x==minX is ok!
                    if (!isParentSpanned) {
                        ValueType leftValue = getValue(result, x - 1, y);
                        if (leftValue.spanned) {
                            ValueType upperLeftValue = getValue(result, x - 1, y - 1);
                            if (compareValues(leftValue, upperLeftValue)) {
                                isParentSpanned = true;
                            }
                        }
                    }
                    if ((isParentSpanned)
                            && compareValues(value, spanningValue)
                            && (value.rowspan == null)
                            && (!isLastColumn)
                            && (!spanningValue.spanned)
                            && (!value.spanned)) {
                        // The spanning cell itself is never marked spanned, so the run keeps
                        // growing. For example, raw A at y=0,1,2 gives rowspan "2" after y=1 and
                        // "3" after y=2, with the cells at y=1 and y=2 hidden.
                        spanningValue.rowspan = Integer.toString(y - spanningY + 1);
                        value.hidden = true;
                        value.spanned = true; // Kindzelle auch
                    } else {
                        // Any mismatch starts a new run at this cell. Null (out-of-range) cells
                        // are skipped without ending the current run.
                        spanningY = y;
                        spanningValue = value;
                    }
                }
            }
        }
    }

    private static void calcColspans(ResultType result, int minX, int minY, int maxX, int maxY, boolean spanLast) {
        if (maxX <= minX) { // nix zu verteilen
            return;
        }
        for (int y = minY; y <= maxY; y++) {
            boolean isLastRow = (y == maxY) && (!spanLast);
            int spanningX = minX;
            ValueType spanningValue = getValue(result, spanningX, y);
            for (int x = minX + 1; x <= maxX; x++) {
                ValueType value = getValue(result, x, y);
                if (value != null) {
                    // Mirror of the rowspan rule: the cell above must be spanned and match the
                    // value above-left, except in the first row of the range.
                    boolean isParentSpanned = (y == minY); // for corner, y==minY is ok!
                    if (!isParentSpanned) {
                        ValueType upperValue = getValue(result, x, y - 1);
                        if (upperValue.spanned) {
                            ValueType upperLeftValue = getValue(result, x - 1, y - 1);
                            if (compareValues(upperValue, upperLeftValue)) {
                                isParentSpanned = true;
                            }
                        }
                    }
                    if ((isParentSpanned)
                            && compareValues(value, spanningValue)
                            && (value.colspan == null)
                            && (!isLastRow)
                            && (!spanningValue.spanned) // Sachen schon gehðren zu weitergehenden Spans
                            && (!value.spanned)) {
                        spanningValue.colspan = Integer.toString(x - spanningX + 1);
                        value.hidden = true;
                        value.spanned = true; // Kindzelle auch
                    } else {
                        spanningX = x;
                        spanningValue = value;
                    }
                }
            }
        }
    }

    private static ValueType getValue(ResultType result, int x, int y) {
        // Returns null for positions past the series list or past that series' values, so callers
        // can probe ragged grids.
        if (y >= result.series.size()) {
            return null;
        }
        SeriesType series = result.series.get(y);
        if (x >= series.getValues().size()) {
            return null;
        }
        return series.getValues().get(x);
    }

    public static void hideCorner(ResultType result, int xHeaderSize, int yHeaderSize) {
        // ganz leere Spalten verstecken
        for (int x = 0; x < yHeaderSize; x++) {
            if (isColumnHidden(result, x, xHeaderSize)) {
                for (int n = 0; n < xHeaderSize; n++) {
                    getValue(result, x, n).hidden = true;
                }
            }
        }
        // ganz leere Zeilen verstecken
        for (int x = 0; x < xHeaderSize; x++) {
            if (isRowHidden(result, x, yHeaderSize)) {
                for (int n = 0; n < yHeaderSize; n++) {
                    getValue(result, n, x).hidden = true;
                }
            }
        }
    }

    public static boolean isColumnHidden(ResultType result, int col, int start) {
        int size = result.series.size();
        // A range holding exactly one series never counts as hidden, while a start past the end
        // skips the loop and yields true. Any null or visible cell makes the column count as
        // visible.
        if (start == size - 1) {
            return false;
        }
        for (int n = start; n < size; n++) {
            ValueType value = getValue(result, col, n);
            if ((value == null) || (!value.hidden)) {
                return false;
            }
        }
        return true;    // nur wenn alle Elemente unsichtbar
    }

    private static boolean isRowHidden(ResultType result, int row, int start) {
        SeriesType series = result.series.get(row);
        int size = series.getValues().size();
        if (start == size - 1) {
            return false;
        }
        for (int n = start; n < size; n++) {
            ValueType value = series.getValues().get(n);
            if ((value == null) || (!value.hidden)) {
                return false;
            }
        }
        return true;
    }

    private static boolean compareValues(ValueType v1, ValueType v2) {
        // Cells match on raw text alone. compareStrings treats two nulls as equal and a single
        // null as different.
        return compareStrings(v1.raw, v2.raw);
    }

    private static boolean compareStrings(String s1, String s2) {
        if ((s1 == null) && (s2 == null)) {
            return true;
        } else if ((s1 != null) && (s2 != null)) {
            return s1.equals(s2);
        } else {
            return false;
        }
    }

    public static void removeInvisibleRows(ResultType result) {
        for (int y = 0; y < result.seriesCount; y++) {
            if (isRowHidden(result, y, 0)) {
                // After a removal, y steps back so that the series which shifted into this index
                // is checked too. seriesCount, not the list size, bounds the loop, so the two must
                // agree.
                result.series.remove(y);
                y--;
                result.seriesCount--;
            }
        }
    }

    public static void removeInvisibleColumns(ResultType result) {
        for (int x = 0; x < result.valueCount; x++) {
            if (isColumnHidden(result, x, 0)) {
                for (int y = 0; y < result.seriesCount; y++) {
                    // Value x is removed from each of the first seriesCount series. A removed
                    // column left of cornerWidth narrows the corner.
                    result.series.get(y).values.remove(x);
                }
                if (x < result.cornerWidth) {
                    result.cornerWidth--;
                }
                x--;
                result.valueCount--;
            }
        }
    }

}
