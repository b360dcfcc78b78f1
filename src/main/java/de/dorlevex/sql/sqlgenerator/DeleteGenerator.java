/*
 * Builds a DELETE statement for one table from the column/value pairs added through addExpression.
 * getSql walks the pairs in the order they were added, takes the target table from the
 * expressions, and joins one condition per pair with AND. Identifier brackets come from the
 * repository's database, and values other than null or strings are formatted by the inherited
 * getValue.
 */
package de.dorlevex.sql.sqlgenerator;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.expressions.ColExpression;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.sql.repository.SQLRepository;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeleteGenerator extends SQLGenerator
{

	/**
	 * The list keeps the order of the conditions, and _values maps each expression to its value.
	 * Adding the same expression twice therefore renders both conditions with the last value
	 * given.
	 */
	private List<SqlExpression>	_expressions	= new ArrayList<>();
	private Map<SqlExpression, Object> _values = new HashMap<>();

	private boolean				_useTableAlias	= true;

	public DeleteGenerator(SQLRepository repository) throws SQLException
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
		String tableStart = getRepository().getDatabase().getTableStartBracket();
		String tableEnd = getRepository().getDatabase().getTableEndBracket();
		String columnStart = getRepository().getDatabase().getColumnStartBracket();
		String columnEnd = getRepository().getDatabase().getColumnEndBracket();

		Set<Table> usedTables = new HashSet<Table>();
		for (SqlExpression e : _expressions)
		{
			e.addTables(usedTables);
		}
		// With no expressions no table is collected, so null is returned instead of SQL.
		if( usedTables.size()==0) return null;
		Table table = usedTables.iterator().next();
		String sql = "DELETE FROM " + tableStart+ table.getSql(_useTableAlias)+tableEnd+ " WHERE";


		boolean first= true;
		for( SqlExpression e: _expressions){
			if( ! first) sql += " AND";
			first = false;
			ColExpression colExpression = (ColExpression) e;
			Object value = _values.get(e);
			
			// A null value becomes IS NULL because = NULL never matches in SQL. For example, a
			// null value for column a followed by "O'Neil" for column b gives WHERE a IS NULL AND
			// b = 'O''Neil', each column name wrapped in the database's brackets.
			sql+= " "+columnStart+colExpression.getColumn().getName()+columnEnd+(value == null ? " IS" : " ="); 
			if( value == null){
				sql+= " NULL";
			}else if(  e.getType() == SqlType.STRING){
				// Quotes inside the literal are doubled
				sql += " '"+value.toString().replace("'", "''")+"'";
			}else{
				sql += " "+getValue(e, value);
			}
		}
		
		return sql;
	}
}
