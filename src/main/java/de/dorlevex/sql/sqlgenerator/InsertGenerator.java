/*
 * Builds an INSERT for a single table from the column/value pairs added through addExpression.
 * getSql first collects the tables the columns belong to and rejects more than one. It then writes
 * the column list and the matching VALUES list in the same order the pairs were added, formatting
 * each value with the inherited getValue.
 */
package de.dorlevex.sql.sqlgenerator;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.expressions.ColExpression;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.sql.repository.SQLRepository;
import de.dorlevex.sql.repository.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InsertGenerator extends SQLGenerator
{

	/**
	 * The list fixes the column order, and both loops in getSql walk it, so column and value
	 * positions always line up.
	 */
	private List<ColExpression>	_expressions	= new ArrayList<>();
	private Map<ColExpression, Object> _values = new HashMap<>();

	private boolean				_useTableAlias	= true;

	public InsertGenerator(SQLRepository repository) throws SQLException
	{
		super(repository);
	}

	public void addExpression( ColExpression e, Object value)
	{
		_expressions.add(e);
		_values.put(e, value);
	}

	public String getSql()  throws IOlapSQLException
	{
		
		// Check that there is only one table used
		Set<Table> usedTables = new HashSet<Table>();
		for (SqlExpression e : _expressions)
		{
			e.addTables(usedTables);
		}
		if( usedTables.size()>1){
			throw new IOlapSQLException("Unable to generate INSERT statement with multiple tables");
			
		}
		Table table = usedTables.iterator().next();
		
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO "+table.getSql(_useTableAlias));

		sql.append(" (");
		boolean first = true;
		for( ColExpression colExpression : _expressions){
			if( first == false) sql.append(",");
			first = false;
			
			sql.append(" "+colExpression.getSql(false,false));
		}
		sql.append(" )");

		sql.append(" VALUES (");
		first = true;
		for( SqlExpression e : _expressions){
			if( first == false) sql.append(",");
			first = false;
			
			Object value = _values.get(e);

			// No space is written before a value, so two columns yield, for example, VALUES
			// (42,'x' ).
			sql.append(getValue( e, value));
		}
		sql.append(" )");
		return sql.toString();
	}
}
