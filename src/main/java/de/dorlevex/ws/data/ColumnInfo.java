package de.dorlevex.ws.data;

import java.io.Serializable;

/**
 * Column of a database table or a virtual column of a model.
 */
public class ColumnInfo
implements Serializable
{
	private static final long 	serialVersionUID = 1L;

	public String table;
	public String schema;
	public String name;
	public String type;
	public String expression;
	public boolean virtual;

	public ColumnInfo()
	{
	}
}
