package de.dorlevex.ws.data;

import java.io.Serializable;

/**
 * One row of an SQL result; the first row of a result holds the column names.
 */
public class Row
implements Serializable
{
	private static final long 	serialVersionUID = 1L;

	public String[] data;

	public Row()
	{
	}
}
