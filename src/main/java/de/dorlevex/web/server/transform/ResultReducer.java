/*
 * Cuts a result table into the regions around its fixed corner: the body, the header rows without
 * the corner (x axis), the header columns without the corner (y axis), the corner itself, and a
 * page of body rows. Each region method deep-copies the input through perform and lets an
 * anonymous Agent delete series, column infos and values from the copy, keeping the count fields
 * in step. It then recomputes the size with calcTableWidth. perform returns null when no series or
 * no values remain, so callers must handle a missing region.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.xml.data.result.ColumnInfoType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.ValueType;
import de.dorlevex.xml.util.XMLHelper;

import java.util.ArrayList;

import org.jibx.runtime.JiBXException;

public class ResultReducer {

	public static ResultType getBody(ResultType result) throws JiBXException {
		return perform(result, new Agent() {
			@Override
			public void perform(ResultType table) {
				removeCornerSpan(table);
				int cornerHeight = table.fixedRows;
				int cornerWidth = table.fixedColumns;
				// Drops the first fixedRows series. For example, fixedRows 2 and fixedColumns 1
				// turn 10 series of 5 values into 8 series of 4.
				for (int n = 0; n < cornerHeight; n++) {
					table.series.remove(0);
					table.seriesCount--;
					table.cornerHeight--;
				}
				for (int n = 0; n < cornerWidth; n++) {
					table.getColumnInfos().remove(0);
					table.valueCount--;
					table.cornerWidth--;
				}
				// Each remaining series loses its leading fixedColumns values, which keeps it
				// aligned with the column infos removed above.
				for (SeriesType series : table.series) {
					for (int n = 0; n < cornerWidth; n++) {
						series.values.remove(0);
					}
				}
				calcTableWidth(table);
			}
		});
	}

	public static ResultType getXAxis(ResultType result) throws JiBXException {
		return perform(result, new Agent() {
			@Override
			public void perform(ResultType table) {
				removeCornerSpan(table);
				int cornerWidth = table.fixedColumns;
				int cornerHeight = table.fixedRows;
				for (int n = 0; n < cornerWidth; n++) {
					table.getColumnInfos().remove(0);
					table.cornerWidth--;
					table.valueCount--;
				}
				// Only the header series are trimmed here, because the loop below deletes every
				// other series.
				for (int y = 0; y < cornerHeight; y++) {
					SeriesType series = table.series.get(y);
					for (int n = 0; n < cornerWidth; n++) {
						series.values.remove(0);
					}
				}
				// The count is read once because the loop decrements the field. Removing at index
				// cornerHeight on each pass deletes every series after the header rows.
				int seriesCount = table.seriesCount;
				for (int y = cornerHeight; y < seriesCount; y++) {
					table.series.remove(cornerHeight);
					table.seriesCount--;
				}
				calcTableWidth(table);
			}
		});
	}

	public static ResultType getYAxis(ResultType result) throws JiBXException {
		return perform(result, new Agent() {
			@Override
			public void perform(ResultType table) {
				removeCornerSpan(table);
				int cornerWidth = table.fixedColumns;
				int cornerHeight = table.fixedRows;
				for (int y = 0; y < cornerHeight; y++) {
					table.series.remove(0);
					table.cornerHeight--;
					table.seriesCount--;
				}
				// Captured before the loop shrinks the field, and reused below as the original
				// width when trimming each series.
				int valueCount = table.valueCount;
				for (int n = cornerWidth; n < valueCount; n++) {
					table.getColumnInfos().remove(cornerWidth);
					table.valueCount--;
				}

				int seriesCount = table.seriesCount;
				for (int n = 0; n < seriesCount; n++) {
					SeriesType series = table.series.get(n);
					for (int x = cornerWidth; x < valueCount; x++) {
						series.values.remove(cornerWidth);
					}
				}
				calcTableWidth(table);
			}
		});
	}

	public static ResultType getCorner(ResultType result) throws JiBXException {
		return perform(result, new Agent() {
			@Override
			public void perform(ResultType table) {
				// Clamps the spans of corner cells so none reaches past the fixed block. For
				// example, fixedColumns 3, x 1 and colspan 5 give min(5, 2) = 2. This runs while
				// cornerHeight and cornerWidth still hold their old values.
				for (int y = 0; y < table.cornerHeight; y++) {
					SeriesType series = table.series.get(y);
					for (int x = 0; x < table.cornerWidth; x++) {
						ValueType value = series.getValues().get(x);
						if (value.colspan != null) {
							int colspan = Integer.parseInt(value.colspan);
							int maxColSpan = table.fixedColumns - x;
							colspan = Math.min(colspan, maxColSpan);
							value.colspan = Integer.toString(colspan);
						}
						if (value.rowspan != null) {
							int rowspan = Integer.parseInt(value.rowspan);
							int maxRowSpan = table.fixedRows - y;
							rowspan = Math.min(rowspan, maxRowSpan);
							value.rowspan = Integer.toString(rowspan);
						}
					}
				}
				int cornerWidth = table.fixedColumns;
				int cornerHeight = table.fixedRows;
				table.cornerWidth = cornerWidth;
				table.cornerHeight = cornerHeight;
				table.valueCount = cornerWidth;
				table.seriesCount = cornerHeight;
				// Truncates the column infos, each corner series and the series list to the fixed
				// size by repeatedly removing the first index past it.
				while (table.getColumnInfos().size() > table.valueCount) {
					table.getColumnInfos().remove(cornerWidth);
				}
				for (int y = 0; y < cornerHeight; y++) {
					SeriesType series = table.series.get(y);
					while (series.getValues().size() > table.valueCount) {
						series.getValues().remove(cornerWidth);
					}
				}
				while (table.getSeries().size() > table.seriesCount) {
					table.getSeries().remove(cornerHeight);
				}
				calcTableWidth(table);
			}
		});
	}

	private static ResultType perform(ResultType result, Agent agent) throws JiBXException {
		// Works on a deep copy, so the caller's table stays unchanged.
		result = (ResultType) XMLHelper.copyObject(result);
		agent.perform(result);
		if (result.seriesCount == 0 || result.valueCount == 0) {
			return null;
		}
		return result;
	}

	private static void calcTableWidth(ResultType table) {
		// Width sums only visible columns, while height sums every series.
		table.width = 0;
		for (ColumnInfoType columnInfo : table.getColumnInfos()) {
			if (!columnInfo.hidden) {
				table.width += columnInfo.width;
			}
		}
		table.height = 0;
		for (SeriesType series : table.getSeries()) {
			table.height += series.height;
		}
	}

	/**
	 * Resets spanned, colspan and rowspan for cells inside the cornerHeight by cornerWidth area
	 * but outside the fixedRows by fixedColumns block. Cells within the fixed block keep their
	 * spans.
	 */
	private static void removeCornerSpan(ResultType table) {
		for (int y = 0; y < table.cornerHeight; y++) {
			SeriesType series = table.series.get(y);
			for (int x = 0; x < table.cornerWidth; x++) {
				if (y < table.fixedRows && x < table.fixedColumns) {
					continue;
				}
				ValueType value = series.getValues().get(x);
				value.spanned = false;
				value.colspan = null;
				value.rowspan = null;
			}
		}
	}

	/**
	 * Callback that edits the copied table in place.
	 */
	private interface Agent {
		public void perform(ResultType table);
	}

	/**
	 * Returns count series starting at from, with count clamped to the series left. For example,
	 * 25 series, from 20 and count 10 give 5. from must lie within the series list.
	 */
	public static ResultType getBody(ResultType reduced, int from, int count) throws JiBXException {
		count = Math.min(count, reduced.seriesCount - from);
		ArrayList<SeriesType> s = reduced.series;
		// Detaches the series list so the deep copy skips all rows, then restores it. The page
		// gets a new list holding the same SeriesType objects as reduced.
		reduced.series = null;
		ResultType result = (ResultType) XMLHelper.copyObject(reduced);
		reduced.series = s;
		result.series = new ArrayList<SeriesType>(s.subList(from, from + count));
		result.seriesCount = count;
		calcTableWidth(result);
		return result;
	}


}
