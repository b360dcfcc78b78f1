/*
 * Wraps an array of result strings. The array constructor stores the caller's array itself without
 * copying it, so later changes to that array show through.
 */
package de.dorlevex.ws.data;

import java.io.Serializable;

/**
 * Values calculated for one expression.
 */
public class ValueResult
implements Serializable
{
	private static final long 	serialVersionUID = 1L;

	public String[] values;

	public ValueResult()
	{
	}

	public ValueResult(String[] values)
	{
		this.values = values;
	}
}
