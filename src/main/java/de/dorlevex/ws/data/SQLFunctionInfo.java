package de.dorlevex.ws.data;

import java.io.Serializable;

/**
 * SQL function of a data source.
 */
public class SQLFunctionInfo
implements Serializable
{
	private static final long 	serialVersionUID = 1L;

	public SQLFunctionInfo()
	{
	}
}
