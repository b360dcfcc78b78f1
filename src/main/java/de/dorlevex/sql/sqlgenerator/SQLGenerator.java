/*
 * Base class for the statement generators. It holds the repository that subclasses use for
 * database-specific syntax and declares getSql for them to implement. getValue turns a Java value
 * into an SQL literal chosen by the expression's type, and reduceAggregateExpression strips one
 * level of aggregation from an expression.
 */
package de.dorlevex.sql.sqlgenerator;

import de.dorlevex.server.log.Log;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.expressions.AggregateExpression;
import de.dorlevex.sql.expressions.FunctionExpression;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.sql.repository.SQLRepository;
import de.dorlevex.sql.repository.SqlType;

import java.util.List;

public abstract class SQLGenerator
{

	private SQLRepository	_repository;

	public SQLGenerator(SQLRepository repository)
	{
		_repository = repository;
	}

	public abstract String getSql() throws IOlapSQLException;

	public SQLRepository getRepository()
	{
		return _repository;
	}

	/**
	 * Resolves e through getRealExpression first. An aggregated function then yields its first
	 * sub-expression and an AggregateExpression its own sub-expression; anything else is returned
	 * as resolved.
	 */
	public SqlExpression reduceAggregateExpression(SqlExpression e)
	{
		e = e.getRealExpression();
		if (e instanceof FunctionExpression)
		{
			FunctionExpression f = (FunctionExpression) e;
			if (f.isAggregated())
			{
				List<SqlExpression> subExpressions = f.getSubExpressions();
				return subExpressions.get(0);
			}
		}
		else if (e instanceof AggregateExpression)
		{
			AggregateExpression f = (AggregateExpression) e;
			return f.getSubExpression();
		}
		return e;
	}
	
	protected String getValue(SqlExpression e, Object value){
		SqlType type = e.getType();
		if( value == null) return "NULL";
		if(( type == SqlType.STRING) || ( type == SqlType.BLOB)){
			// Quotes inside the literal are doubled
			return "'"+value.toString().replace("'", "''")+"'";
		}
		if( type == SqlType.INTEGER){
			try{
				String stringValue = value.toString();
				// A trailing ".0" is cut so that a whole number given as a double still parses,
				// e.g. 42.0 becomes 42. A value such as 42.5 still fails, is logged, and raises
				// IllegalArgumentException.
				if( stringValue.endsWith(".0")) stringValue = stringValue.substring(0,stringValue.length()-2);
				Long intValue = new Long( stringValue);
				return intValue.toString();
				
			}catch(Throwable ex){
				Log.error(ex);
				throw new IllegalArgumentException("Value " + value + " is not a valid integer", ex);
			}
		}
		if( type == SqlType.DOUBLE){
			try{
				Double doubleValue = new Double( value.toString());
				// The literal uses Double's own format, so the input 3 is written as 3.0.
				return doubleValue.toString();
				
			}catch(Throwable ex){
				Log.error(ex);
				throw new IllegalArgumentException("Value " + value + " is not a valid double", ex);
			}
		}
		// For any other type, numbers and booleans go in unquoted and everything else is quoted.
		if(( value instanceof Number) || ( value instanceof Boolean)){
			return value.toString();
		}
		// Quotes inside the literal are doubled
		return "'"+value.toString().replace("'", "''")+"'";
	}
}
