package de.dorlevex.xml.data.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code <table>} element of a model configuration ({@code .config} file).
 */
public class TableType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String schema;
	private List<ColumnType> columns = new ArrayList<ColumnType>();

	public String getName() {
		return name;
	}

	public String getSchema() {
		return schema;
	}

	public List<ColumnType> getColumns() {
		return columns;
	}
}
