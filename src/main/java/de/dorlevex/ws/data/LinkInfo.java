/*
 * A public-field record for one link from a source table to a target table, holding an array of
 * column names for each side.
 */
package de.dorlevex.ws.data;

import java.io.Serializable;

/**
 * Foreign key link between two tables.
 */
public class LinkInfo
implements Serializable
{
	private static final long 	serialVersionUID = 1L;

	public String name;
	public String direction;
	public String source;
	public String target;
	public String[] sourceCols;
	public String[] targetCols;

	public LinkInfo()
	{
	}
}
