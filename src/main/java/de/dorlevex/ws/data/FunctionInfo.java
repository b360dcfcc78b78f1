package de.dorlevex.ws.data;

import java.io.Serializable;

/**
 * Function of the expression language with its notation and parameters.
 */
public class FunctionInfo
implements Serializable
{
	private static final long 	serialVersionUID = 1L;

	public String group;
	public String name;
	public String description;
	public String notation;
	public String returnType;
	public String[] parameterNames;
	public String[] parameterTypes;

	public FunctionInfo()
	{
	}
}
