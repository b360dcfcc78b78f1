/*
 * Describes a join between two tables, built from binary expressions whose left sides reference
 * the source table and whose right sides reference the target table. Callers add expressions with
 * addExpression and then call init once, which derives and checks both tables; any addition after
 * that throws. The direction constant chooses which SQL join keyword getJoin returns, depending on
 * which end the caller starts from. Equality and hashing go through toString, so a link is
 * identified by its name or, if it has none, by its table pair and arrow.
 */
package de.dorlevex.sql.repository;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.expressions.BinaryOperatorExpression;
import de.dorlevex.sql.expressions.SqlExpression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Link
{
	public static final int DIRECTION_BOTH = 0;
	public static final int DIRECTION_RIGHT = 1;
	public static final int DIRECTION_LEFT = 2;
	public static final int DIRECTION_OUTER_BOTH = 3;
	public static final int DIRECTION_OUTER_RIGHT = 4;
	public static final int DIRECTION_OUTER_LEFT = 5;

	private String _name;
	private Table _sourceTable;
	private Table _targetTable;
	/**
	 * The default is DIRECTION_RIGHT, but the only constructor always overwrites it.
	 */
	private int _direction = DIRECTION_RIGHT;
	private List<SqlExpression> _expressions = new ArrayList<SqlExpression>();
	private SqlExpression _whereExpression;
	private boolean isMandatory = false;

	/**
	 * Set by init; it blocks later addExpression calls and makes repeated init calls return false.
	 */
	private boolean isInitialized = false;

	public Link(String name, int direction, SqlExpression whereExpression,
			boolean isMandatory)
	{
		_name = name;
		_direction = direction;
		_whereExpression = whereExpression;
		this.isMandatory = isMandatory;
	}

	public String getName()
	{
		return _name;
	}

	public int getDirection()
	{
		return _direction;
	}

	public void addExpression(BinaryOperatorExpression e)
			throws IOlapSQLException
	{
		if (isInitialized)
			throw new IOlapSQLException("Internal Error "
					+ "(unable to add expression to already initialized link)");
		_expressions.add(e);
	}

	/**
	 * Each expression must reference exactly one table on each side, and all expressions must
	 * agree on source and target. For example, a.x = b.y and a.z = b.w give source a and target b,
	 * while adding a.x = c.y makes init throw. With no expressions, init succeeds and both tables
	 * stay null.
	 */
	public boolean init() throws IOlapSQLException
	{
		if (isInitialized)
			return false;

		for (SqlExpression i : _expressions)
		{
			// addExpression only accepts BinaryOperatorExpression, and this cast relies on that.
			BinaryOperatorExpression e = (BinaryOperatorExpression) i;

			// A fresh set for each side counts the distinct tables that side references.
			Set<Table> sourceTables = new HashSet<Table>();

			e.getLeftExpression().addTables(sourceTables, false);
			if (sourceTables.size() != 1)
				throw new IOlapSQLException("Invalid link "
						+ "(no or more than one table used in source-expression)");

			Table sourceTable = sourceTables.iterator().next();
			Set<Table> targetTables = new HashSet<Table>();

			e.getRightExpression().addTables(targetTables, false);
			if (targetTables.size() != 1)
				throw new IOlapSQLException("Invalid link "
						+ "(no or more than one table used in target-expression)");
			Table targetTable = targetTables.iterator().next();

			// The first expression fixes both tables; later ones must match by Table.equals, which
			// compares full identifiers.
			if (_sourceTable == null)
				_sourceTable = sourceTable;
			else if (!_sourceTable.equals(sourceTable))
				throw new IOlapSQLException("Invalid link "
						+ "(more than one source-table defined)");

			if (_targetTable == null)
				_targetTable = targetTable;
			else if (!_targetTable.equals(targetTable))
				throw new IOlapSQLException("Invalid link "
						+ "(more than one target-table defined)");
		}

		isInitialized = true;

		return true;
	}

	public List<SqlExpression> getExpressions()
	{
		return _expressions;
	}

	public Table getDestTable()
	{
		return _targetTable;
	}

	public Table getSourceTable()
	{
		return _sourceTable;
	}

	@Override
	public String toString()
	{
		// A given name replaces the generated form, so two named links with the same name are
		// equal whatever tables they join.
		if (_name != null)
			return _name;

		// Unknown direction values print as ???. Inner and outer variants share an arrow, so
		// DIRECTION_OUTER_RIGHT from a to b prints "a --> b", the same text as DIRECTION_RIGHT.
		String direction = "???";
		switch (_direction)
		{
		case DIRECTION_BOTH:
		case DIRECTION_OUTER_BOTH:
			direction = "<-->";
			break;
		case DIRECTION_RIGHT:
		case DIRECTION_OUTER_RIGHT:
			direction = "-->";
			break;
		case DIRECTION_LEFT:
		case DIRECTION_OUTER_LEFT:
			direction = "<--";
			break;
		}
		return _sourceTable + " " + direction + " " + _targetTable;
	}

	@Override
	public boolean equals(Object other)
	{
		// Comparison is textual, so two unnamed links between the same tables with the same arrow
		// are equal even when one is inner and one is outer.
		Link otherLink = (Link) other;
		return toString().equals(otherLink.toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	/**
	 * Appends the columns of each expression's left side via addColumns, in expression order, into
	 * a new list on every call.
	 */
	public List<Table.Column> getSourceColumns()
	{
		List<Table.Column> columns = new ArrayList<Table.Column>();
		for (SqlExpression i : _expressions)
		{
			BinaryOperatorExpression expression = (BinaryOperatorExpression) i;
			expression.getLeftExpression().addColumns(columns);
		}
		return columns;
	}

	public List<Table.Column> getTargetColumns()
	{
		List<Table.Column> columns = new ArrayList<Table.Column>();
		for (SqlExpression i : _expressions)
		{
			BinaryOperatorExpression expression = (BinaryOperatorExpression) i;
			expression.getRightExpression().addColumns(columns);
		}
		return columns;
	}

	/**
	 * Returns the opposite end, or null when the table is neither end; init must have set both
	 * tables first.
	 */
	public Table getOtherTable(Table table)
	{
		if (_sourceTable.equals(table))
			return _targetTable;

		if (_targetTable.equals(table))
			return _sourceTable;

		return null;
	}

	/*
	 * Given a table (source or target), this returns the join-string which
	 * shall be used to join the other end of the link
	 */
	public String getJoin(Table source, Table dest)
	{
		if (_sourceTable.equals(source))
		{
			// Given table is the source table
			switch (_direction)
			{
			// The three non-outer directions always give INNER JOIN, whichever end is the start.
			case DIRECTION_BOTH:
			case DIRECTION_LEFT:
			case DIRECTION_RIGHT:
				return "INNER JOIN";
			// Outer directions swap LEFT and RIGHT by starting end. DIRECTION_OUTER_RIGHT gives
			// LEFT JOIN from the source table and RIGHT JOIN from the target table, so the same
			// table is always the outer side.
			case DIRECTION_OUTER_BOTH:
				return "FULL JOIN";
			case DIRECTION_OUTER_LEFT:
				return "RIGHT JOIN";
			case DIRECTION_OUTER_RIGHT:
				return "LEFT JOIN";
			}
		}
		else if (_targetTable.equals(source))
		{
			// Given table is the target table
			switch (_direction)
			{
			case DIRECTION_BOTH:
			case DIRECTION_LEFT:
			case DIRECTION_RIGHT:
				return "INNER JOIN";
			case DIRECTION_OUTER_BOTH:
				return "FULL JOIN";
			case DIRECTION_OUTER_LEFT:
				return "LEFT JOIN";
			case DIRECTION_OUTER_RIGHT:
				return "RIGHT JOIN";
			}
		}
		// Reached when source matches neither end, or when the direction is not one of the six
		// constants.
		return null;
	}

	public SqlExpression getWhereExpression()
	{
		return _whereExpression;
	}

	public boolean isMandatory()
	{
		return isMandatory;
	}
}
