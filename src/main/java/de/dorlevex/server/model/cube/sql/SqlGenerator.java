/*
 * Builds the SELECT statement for an SqlCube. When requested, the mapped dimension columns are
 * added first, then the fact expressions. The WHERE is built from the requested dimension values
 * and then ANDed with the cube's own WHERE. Order, table order, distinct and start tables are then
 * applied. The SQL is produced once in the full constructor and read through getSql.
 * getFirstFactPosition tells callers where the fact columns begin.
 */
package de.dorlevex.server.model.cube.sql;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.cube.mapping.MappingCollection;
import de.dorlevex.server.model.cube.mapping.MappingKey;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.expressions.BinaryOperatorExpression;
import de.dorlevex.sql.expressions.ConstExpression;
import de.dorlevex.sql.expressions.ListExpression;
import de.dorlevex.sql.expressions.NullExpression;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.sql.expressions.WhereFactory;
import de.dorlevex.sql.repository.Table;
import de.dorlevex.sql.sqlgenerator.SelectGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SqlGenerator
{
	/**
	 * Stays null when the single-argument constructor is used.
	 */
	private String sql;
	private SqlCube cube;
	/**
	 * One-based column position of the first fact expression in the SELECT list.
	 */
	private int firstFactIndex;
	
	public SqlGenerator(SqlCube cube)
	{
		this.cube = cube;
	}

	public SqlGenerator(SqlCube cube, Connection connection, Collection<SqlExpression> factExpressions, MappingCollection mappingCollection, boolean distinct, Collection<Table> startTables, boolean queryDimensions) throws SQLException, IOlapException, IOlapSQLException
	{
		this.cube = cube;
		generateSql(connection, factExpressions, mappingCollection, distinct, startTables, queryDimensions);
	}
	
	private void generateSql(Connection connection, Collection<SqlExpression> factExpressions, MappingCollection mappingCollection, boolean distinct, Collection<Table> startTables, boolean queryDimensions) throws SQLException, IOlapException, IOlapSQLException
	{
		SelectGenerator generator = new SelectGenerator(cube.getDatabase().getSqlRepository(), connection);
		
		// Starts at 1 and grows by one for each dimension column; with two dimension columns the
		// first fact is column 3.
		firstFactIndex = 1;

		if (queryDimensions)
		{
			for (MappingKey mappingKey : mappingCollection.getMappingKeys())
			{
				SqlCube.SqlMappingProperties p = cube.getMappingProperties(mappingKey);
				if (p == null) continue;
				if (p.generateSelects && p.expression != null)
				{
					// A swapped mapping selects the single requested value as a constant column
					// instead of the expression, so exactly one value must be requested.
					if (p.swapped)
					{
						Set<Object> values = mappingCollection.getValues(mappingKey);
						if (values.size() != 1)
							throw new IOlapException("Unable to swap expressions with more than one value");
						Object value = values.iterator().next();
						ConstExpression constExpression = new ConstExpression(cube.getDatabase(), value, p.expression.getType(),
								"Error when mapping to " + p.expression + " in sql-cube " + this, mappingKey.getDimension().getName());
						generator.addExpression(constExpression);
					}
					else
					{
						generator.addExpression(p.expression);
					}
					firstFactIndex++;
				}
			}
		}

		for (SqlExpression expression : factExpressions)
		{
			generator.addExpression(expression);
		}

		// The mapping filters must be set first, because generateWhere replaces the generator's
		// WHERE; the cube's own WHERE is then ANDed onto that result.
		generateWhere(generator, mappingCollection);

		if (cube.getWhere()!=null)
		{
			WhereFactory whereFactory = new WhereFactory(cube.getDatabase().getSqlRepository());
			generator.setWhere(whereFactory.createAnd(generator.getWhere(), cube.getWhere()));
		}
		
		if (cube.getOrderExpression()!=null)
		{
			generator.addOrderBy(cube.getOrderExpression(), cube.isOrderedDescending());
		}
		
		generator.setTableOrder(cube.getTableOrder());

		generator.setDistinct(distinct);
		generator.setStartTables(startTables);
		
		sql = generator.getSql();
	}
	
	/**
	 * Collects conditions for each mapping key that generates a WHERE. It ANDs the mapping's own
	 * WHERE, then compares the expression against the requested values as constants. An equality
	 * with a value list becomes IN. A value equal to the cube's null key is left out of the list
	 * and becomes an OR'd null test instead. For example, null id "-" and values {"A","-"} give
	 * expression IN ('A') OR expression is null.
	 */
	protected void generateWhere(SelectGenerator generator, MappingCollection keyMap) throws IOlapException, IOlapSQLException
	{
		WhereFactory whereFactory = new WhereFactory(generator.getRepository());
		Map<String, Set<SqlExpression>> filteredExpressions = new HashMap<String, Set<SqlExpression>>();
		SqlExpression where = null;
		for (MappingKey mappingKey : keyMap.getMappingKeys())
		{
			SqlCube.SqlMappingProperties p = cube.getMappingProperties(mappingKey);
			if (p==null) continue;
			if (p.generateWhere==false) continue;
			if (p.where != null)
			{
				where = whereFactory.createAnd(where, p.where);
			}
			SqlExpression expression = p.expression;
			if (expression!=null)
			{
				int operator = p.operator;
				if (operator == SqlExpression.OPERATOR_EQUAL) operator = SqlExpression.OPERATOR_IN;
				String nullValue = null;
    		    Key nullKey = cube.getNullKey(mappingKey);
    		    if (nullKey != null)
    		    {
        	        // For attribute mappings the null value is the null key's first value of that
        	        // attribute; otherwise it is the null key's id.
        	        String attribute = mappingKey.getAttribute();
        	        if (attribute!=null)
        	        {
        	            Iterator<Object> nullAttribute = nullKey.getAttributes(attribute);
        	            if (nullAttribute.hasNext())
        	            {
        	                Object nullValueObject = nullAttribute.next();
        	                if (nullValueObject != null)
        	                    nullValue = nullValueObject.toString();
        	            }
        	        }
        	        else
        	        {
            	    	nullValue = nullKey.getId();
        	        }
    		    }
    		    // Sets are shared by expression text, so keys mapping the same SQL expression
    		    // collect into one sorted, duplicate-free set.
    		    Set<SqlExpression> inExpressions = filteredExpressions.get(expression.toString());
    		    if (inExpressions==null)
    		    	inExpressions = new TreeSet<SqlExpression>();
                boolean isNull = false;
				for (Object value : keyMap.getValues(mappingKey))
				{
				    if (nullValue != null && nullValue.equals(value))
				    {
				        isNull = true;
				        continue;
				    }
					try
					{
						SqlExpression exp = new ConstExpression(cube.getDatabase(), value, expression.getType(),
								"Error when mapping to " + expression + " in sql-cube " + this, null);
						if (!inExpressions.contains(exp))
							inExpressions.add(exp);
					}
					catch (Throwable e)
					{
						// Any failure while converting a value to the expression's type is
						// rethrown as IOlapException naming the expression.
						throw IOlapException.convert(e, "Error when creating WHERE-clause for " + expression + " (" + e.getMessage() + ")");
					}
				}
				// Only the first mapping key with a given expression text and at least one
				// requested value adds a condition; for later keys with the same text, only the
				// stored value set is updated.
				if ((inExpressions.size() > 0 || (isNull && !p.swapped)) && !filteredExpressions.containsKey(expression.toString()))
				{
					// A swapped mapping puts the single value on the left, as value operator
					// expression. It builds no null test, so a swapped key whose only value is the
					// null id adds no condition.
					if (p.swapped)
					{
						if (inExpressions.size() != 1)
							throw new IOlapException("Unable to swap expression in WHERE clause for more than one filter-value");
						SqlExpression singleExpression = inExpressions.iterator().next();
						SqlExpression inExpression = new BinaryOperatorExpression(generator.getRepository(), singleExpression, operator, expression);
						where = whereFactory.createAnd(where, inExpression);
					}
					else
					{
						SqlExpression whereExpression = null;
						if (!inExpressions.isEmpty())
						    whereExpression = new BinaryOperatorExpression(generator.getRepository(), expression, operator, new ListExpression(inExpressions));
						if (isNull)
						{
						    SqlExpression isNullExpression = new BinaryOperatorExpression(generator.getRepository(), expression, 8, new NullExpression());
						    whereExpression = whereFactory.createOr(whereExpression, isNullExpression);
						}
						where = whereFactory.createAnd(where, whereExpression);
					}
				}
				filteredExpressions.put(expression.toString(), inExpressions);
			}
		}
		// The result replaces any WHERE the generator held; it is null when no mapping contributed
		// a condition.
		generator.setWhere(where);
	}


	public String getSql()
	{
		return sql;
	}


	public int getFirstFactPosition()
	{
		return firstFactIndex;
	}

}
