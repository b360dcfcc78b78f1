/*
 * Holds a function's name and its declared return type, and only the return type can be read back.
 */
package de.dorlevex.sql.repository;

public class Function
{
	private String name;
	private SqlType returnType;

	public Function(String name, SqlType returnType)
	{
		this.name = name;
		this.returnType = returnType;
	}
	
	public void addParameter(String name, SqlType type)
	{
		
	}
	
	public SqlType getReturnType()
	{
		return returnType;
	}
}
