/*
 * Carries one computed table: its size and corner size, counts, fixed rows and columns, and lists
 * for rows, cell styles and per-column width and visibility. Only series and columnInfos have
 * getters, so styles is reached through its public field.
 */
package de.dorlevex.xml.data.result;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A computed table: rows (series) of cells, the style table and the column widths.
 */
public class ResultType implements Serializable, IsSerializable, BlockTypeContent {
	public int width;
	public int height;
	public int cornerWidth;
	public int cornerHeight;
	/**
	 * These counts are stored on their own and are not derived here from the lists.
	 */
	public int seriesCount;
	public int valueCount;
	public int fixedColumns;
	public int fixedRows;
	public boolean fixedColWidths;
	public String highlightColor;
	public String locale;
	public ArrayList<SeriesType> series = new ArrayList<SeriesType>();
	public ArrayList<StyleType> styles = new ArrayList<StyleType>();
	public ArrayList<ColumnInfoType> columnInfos = new ArrayList<ColumnInfoType>();

	public List<SeriesType> getSeries() {
		return series;
	}

	public List<ColumnInfoType> getColumnInfos() {
		return columnInfos;
	}
}
