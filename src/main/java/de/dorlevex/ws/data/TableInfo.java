/*
 * Describes one table: its name and schema, whether it lies in the default schema, a type string,
 * and whether it is virtual, along with a source table name.
 */
package de.dorlevex.ws.data;

import java.io.Serializable;

/**
 * Unlike the other info classes here, it implements only Serializable, not GWT's IsSerializable.
 * It also has no explicit constructor and relies on the compiler's default one.
 */
public class TableInfo
implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String name;			// Table name
	public String schema;			// Schema name
	public boolean isInDefaultSchema;
	public String type;
	public boolean virtual;
	public String sourceTable;
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName(){
		return name;
	}

	public void setSchema(String schema)
	{
		this.schema = schema;
	}
	
	public String getSchema()
	{
		return schema;
	}
	
	public boolean getIsInDefaultSchema()
	{
		return isInDefaultSchema;
	}
	
	public void setIsInDefaultSchema(boolean isInDefaultSchema)
	{
		this.isInDefaultSchema = isInDefaultSchema;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setVirtual(boolean virtual)
	{
		this.virtual = virtual;
	}
	
	public boolean isVirtual()
	{
		return virtual;
	}
	
	public void setSourceTable(String sourceTable)
	{
		this.sourceTable = sourceTable;
	}
	
	public String getSourceTable()
	{
		return sourceTable;
	}
}
