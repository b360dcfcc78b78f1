/*
 * Builds a SELECT statement from added expressions, a WHERE expression, group-by and order-by
 * lists and the repository's link definitions between tables. getSql collects every table the
 * expressions touch, asks the repository for links until no new ones appear, orders groups, links
 * and tables by the configured table order, and then writes either one flat SELECT or an inner
 * SELECT wrapped by an outer grouping SELECT. Database settings read in the constructor and on
 * each call choose joins or WHERE-based links, aliases, grouping or ordering by position, and the
 * row-limit template. Call the adders and setters before getSql; each getSql call works on copies
 * of the lists.
 */
package de.dorlevex.sql.sqlgenerator;

import de.dorlevex.server.log.Log;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.expressions.AggregateExpression;
import de.dorlevex.sql.expressions.BinaryOperatorExpression;
import de.dorlevex.sql.expressions.ColExpression;
import de.dorlevex.sql.expressions.ConstExpression;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.sql.expressions.WhereFactory;
import de.dorlevex.sql.repository.Link;
import de.dorlevex.sql.repository.SQLRepository;
import de.dorlevex.sql.repository.SQLRepositoryException;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;
import de.dorlevex.util.StringHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class generates a select statement based on the link definitions of the
 * used tables.
 */
public class SelectGenerator extends SQLGenerator {

	private SQLRepository _repository;
	/**
	 * Select list in insertion order; addExpression also feeds the non-aggregated, non-constant
	 * entries into _groupByExpressions.
	 */
	private List<SqlExpression> _expressions = new ArrayList<SqlExpression>();
	private SqlExpression _where;
	private boolean _distinct = false;
	private boolean _qualified = true;
	private boolean _useSchema = true;
	private List<SqlExpression> _groupByExpressions = new ArrayList<SqlExpression>();
	private List<SqlExpression> _orderByExpressions = new ArrayList<SqlExpression>();
	/**
	 * Keyed by expression, so adding the same order-by expression twice lists it twice but keeps
	 * only the last reverse flag.
	 */
	private Map<SqlExpression, Boolean> _orderByReverse = new HashMap<SqlExpression, Boolean>();
	private WhereFactory _whereFactory;
	/**
	 * Only consulted when strict links are on and the collection is non-empty; it then narrows the
	 * tables link resolution starts from.
	 */
	private Collection<Table> _startTables = new HashSet<Table>();
	/**
	 * Table names whose order drives sortTables, sortLinks and sortExpressions; it stays empty
	 * until setTableOrder is called.
	 */
	private List<String> _tableOrder = new ArrayList<String>();
	private Integer _limit;
	private boolean _strictLinks = false;
	private boolean _useJoins = false;

	public SelectGenerator(SQLRepository repository, Connection connection) throws SQLException, IOlapSQLException {
		super(repository);
		_repository = repository;
		_whereFactory = new WhereFactory(repository);
		_useSchema = repository.getDatabase().isUsingSchema();
		_strictLinks = repository.isUsingStrictLinks();
		_useJoins = repository.getDatabase().isUsingJoins();
	}

	/**
	 * Add an expression to this SelectGenerator. The most expression found here
	 * should be aggregated expressions. If there are non aggregated expressions,
	 * these expressions are added to the group-by list
	 * 
	 * @param e
	 *            an {@link SqlExpression expression} or <code>null</code>
	 */
	public void addExpression(SqlExpression e) {
		if (e != null) {
			_expressions.add(e);
			if (isGroupableExpression(e)) {
				addGroupBy(e);
			}
		}
	}

	public int countExpressions() {
		return _expressions.size();
	}

	/**
	 * Aggregates and constants need no GROUP BY entry, so everything else counts as groupable.
	 */
	private boolean isGroupableExpression(SqlExpression e) {
		if (e.isAggregated() || e instanceof ConstExpression) {
			return false;
		}
		return true;
	}

	public void addGroupBy(SqlExpression e) {
		if (e != null) {
			_groupByExpressions.add(e);
		}
	}

	public void addOrderBy(SqlExpression e, boolean reverse) {
		if (e != null) {
			_orderByExpressions.add(e);
			_orderByReverse.put(e, new Boolean(reverse));
		}
	}

	public void setTableOrder(String tableOrder) {
		_tableOrder.clear();

		// With null, the repository's size ordering becomes the table order.
		if (tableOrder == null) {
			// use tables from size
			for (Table table : _repository.getTablesOrderedBySize()) {
				_tableOrder.add(table.getName());
			}
			return;
		}
		// Names are trimmed, so "A, B" yields the order A then B. If the split returns null, the
		// order stays empty.
		String[] tableNames = StringHelper.splitString(tableOrder);
		if (tableNames != null) {
			for (int n = 0; n < tableNames.length; ++n) {
				String tableName = StringHelper.trim(tableNames[n]);
				_tableOrder.add(tableName);
			}
			return;
		}
	}

	public void setLimit(int limit) {
		_limit = new Integer(limit);
	}

	@Override
	public String getSql() throws IOlapSQLException {

		try {
			List<SqlExpression> expressions = new ArrayList<SqlExpression>();
			expressions.addAll(_expressions);

			List<SqlExpression> groupByExpressions = new ArrayList<SqlExpression>();
			groupByExpressions.addAll(_groupByExpressions);

			// Order-by expressions join the select list and, when groupable, the group-by list, so
			// ORDER BY can point at them by position or alias in a grouped query.
			for (SqlExpression e : _orderByExpressions) {
				if (!expressions.contains(e)) {
					expressions.add(e);
				}
				if (isGroupableExpression(e) && !groupByExpressions.contains(e)) {
					groupByExpressions.add(e);
				}
			}

			// step 1: determine all the tables needed
			Collection<Table> usedTables = new HashSet<Table>();
			for (SqlExpression e : expressions) {
				e.addTables(usedTables);
			}
			if (_where != null) {
				_where.addTables(usedTables);
			}
			for (SqlExpression e : _orderByExpressions) {
				e.addTables(usedTables);
			}

			// step 2: find the links to resolve unused ones
			Collection<Table> startTables = new ArrayList<Table>(usedTables);
			if (_strictLinks && _startTables.size() > 0) {
				// remove the tables not listed in the start tables
				startTables.retainAll(_startTables);
			}
			Collection<Link> usedLinks = new HashSet<Link>();
			Table startTable = null;
			int oldLinkCount = 0;
			// Runs to a fixed point: each round adds the tables of every found link and those
			// named in table or link where clauses, then asks for links again; it stops once a
			// call adds no link. startTable keeps the value from the last call.
			while (true) {
				startTable = getRepository().getUsedLinks(startTables, usedTables, usedLinks);
				if (oldLinkCount == usedLinks.size()) {
					break;
				}
				// add the tables from the link's table where clauses, if
				// available
				oldLinkCount = usedLinks.size();
				for (Link link : usedLinks) {
					usedTables.add(link.getSourceTable());
					if (link.getSourceTable().getWhere() != null) {
						link.getSourceTable().getWhere().addTables(usedTables);
					}
					usedTables.add(link.getDestTable());
					if (link.getDestTable().getWhere() != null) {
						link.getDestTable().getWhere().addTables(usedTables);
					}
					if (link.getWhereExpression() != null) {
						link.getWhereExpression().addTables(usedTables);
					}
				}
				startTable = getRepository().getUsedLinks(startTables, usedTables, usedLinks);
			}

			if (usedTables.size() == 0) {
				throw new IOlapSQLException("No table used in SELECT statement");
			}

			Set<Table> fromTables = new HashSet<Table>();
			// In join mode only the start table is listed in FROM and addJoins reaches the rest;
			// otherwise every used table is listed and links become WHERE conditions.
			if (_useJoins) {
				fromTables.add(startTable);
			} else {
				fromTables.addAll(usedTables);
			}

			groupByExpressions = sortExpressions(groupByExpressions);
			usedLinks = sortLinks(usedLinks, true);
			usedTables = sortTables(usedTables);

			// A subselect is needed only if the database groups that way, something is aggregated,
			// and the plain GROUP BY test in allowsSimpleGroupBy fails.
			boolean useSubSelect = _repository.getDatabase().isGroupingBySubselect() && containsAggregation(expressions)
					&& !allowsSimpleGroupBy(expressions, groupByExpressions);
			String sql = createInnerSelect(expressions, groupByExpressions, _orderByExpressions, usedTables, fromTables, usedLinks, useSubSelect);
			if (useSubSelect) {
				sql = createOuterSelect(sql, expressions, groupByExpressions, _orderByExpressions);
			}

			if (_limit != null) {
				if (_repository.getDatabase().getLimitSyntax() != null) {
					// The leading keyword is dropped because the template supplies its own. With
					// template "SELECT TOP $2 $1", limit 10 and "SELECT a FROM t", the result is
					// "SELECT TOP 10  a FROM t". $2 is replaced first, so any "$2" inside the
					// inserted SQL is left alone.
					sql = sql.substring("SELECT".length());
					// create new SELECT
					String newSql = _repository.getDatabase().getLimitSyntax();
					newSql = StringHelper.replace(newSql, "$2", _limit.toString());
					newSql = StringHelper.replace(newSql, "$1", sql);
					sql = newSql;
				}
			}

			return sql;
		} catch (SQLRepositoryException e) {
			throw new IOlapSQLException(e.getMessage(), e);
		}
	}

	private boolean containsAggregation(Collection<SqlExpression> c) {
		for (SqlExpression e : c) {
			if (e.isAggregated()) {
				// one aggregation found
				return true;
			}
		}
		return false;
	}

	private String createInnerSelect(List<SqlExpression> expressions, List<SqlExpression> groupByExpressions, List<SqlExpression> orderByExpressions,
			Collection<Table> usedTables, Collection<Table> fromTables, Collection<Link> usedLinks, boolean useSubSelect) throws IOlapSQLException {

		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("SELECT");

		// DISTINCT is left out when blob expressions are selected
		if (_distinct && !usesBlobs()) {
			sqlBuffer.append(" DISTINCT");
		}
		boolean firstExpression = true;
		// In subselect mode, non-grouped columns must be aggregates; the inner query emits only
		// their argument, and the outer query applies the function.
		for (SqlExpression e : expressions) {
			sqlBuffer.append(firstExpression ? " " : ", ");
			firstExpression = false;
			if (!groupByExpressions.contains(e) && useSubSelect) {
				if (!e.isInstanceOf(AggregateExpression.class)) {
					throw new IOlapSQLException("Unable to create subselect for expression " + e);
				}
				AggregateExpression aggregateExpression = (AggregateExpression) e.getRealExpression();

				sqlBuffer.append(aggregateExpression.getSubExpression().getSql(_qualified, false));

			} else {
				sqlBuffer.append(e.getSql(_qualified, false));
			}
			if (getRepository().getDatabase().isUsingAliases()) {
				if (e.getAlias() != null) {
					sqlBuffer.append(" AS " + e.getAlias());
				}
			}
		}

		boolean firstFrom = true;
		// A null table only happens when link resolution returned no start table in join mode; it
		// is logged and skipped.
		for (Table t : fromTables) {
			if (t == null) {
				Log.warn("Empty table in FROM list " + fromTables);
				continue;
			}
			sqlBuffer.append(firstFrom ? " FROM " : ", ");
			firstFrom = false;
			addTable(sqlBuffer, t);
			if (_useJoins) {
				// Links consumed by joins are removed so the caller's collection keeps only those
				// not yet written.
				usedLinks.removeAll(addJoins(sqlBuffer, t, usedLinks));
			}
		}

		// merge where expressions
		SqlExpression whereExpression = _where;

		if (!_useJoins) {
			for (Link l : usedLinks) {
				for (SqlExpression linkExpression : l.getExpressions()) {
					whereExpression = _whereFactory.createAnd(whereExpression, linkExpression);
				}
				whereExpression = _whereFactory.createAnd(whereExpression, l.getWhereExpression());
			}
		}
		// Each used table's own filter is ANDed in regardless of join mode.
		for (Table usedTable : usedTables) {
			whereExpression = _whereFactory.createAnd(whereExpression, usedTable.getWhere());
		}
		if (whereExpression != null) {
			sqlBuffer.append(" WHERE ");
			sqlBuffer.append(whereExpression.getSql(_qualified, false));
		}

		// The subselect variant leaves grouping to the outer query.
		if (containsAggregation(expressions) && !useSubSelect) {
			boolean firstGroupBy = true;
			for (SqlExpression e : groupByExpressions) {
				if (firstGroupBy) {
					firstGroupBy = false;
					sqlBuffer.append(" GROUP BY ");
				} else {
					sqlBuffer.append(", ");
				}

				if (getRepository().getDatabase().isGroupingByIndex()) {
					// An identity match is tried first and an equals match second. Positions are
					// 1-based, so the expression at list index 2 becomes "GROUP BY 3".
					int index = -1;
					for (int n = 0; n < expressions.size(); ++n) {
						if (expressions.get(n) == e) {
							index = n;
							break;
						}
					}
					if (index == -1) {
						index = expressions.indexOf(e);
					}
					if (index == -1) {
						throw new IOlapSQLException("Unable to find index for group-by expression " + e);
					}
					sqlBuffer.append(index + 1);
				} else {
					sqlBuffer.append(e.getSql(_qualified, getRepository().getDatabase().isUsingAliases()));
				}
			}
		}
		// Ordering is left to the outer query when a subselect is used.
		if (!useSubSelect) { // not supported in sub selects
			boolean firstOrderBy = true;
			for (SqlExpression e : orderByExpressions) {
				Boolean reverse = _orderByReverse.get(e);
				if (e.isOrderable()) {
					sqlBuffer.append(firstOrderBy ? " ORDER BY " : ", ");
					firstOrderBy = false;

					// The matching select-list instance is used so its alias and position apply.
					int index = expressions.indexOf(e);
					if (index != -1) {
						e = expressions.get(index);
					}

					if (getRepository().getDatabase().isOrderingByIndex()) {
						if (index == -1) {
							// the expression wasn't found, so use the sql
							// query and no alias
							sqlBuffer.append(e.getSql(_qualified, false));
						} else {
							sqlBuffer.append(index + 1);
						}
					} else {
						boolean useAlias = getRepository().getDatabase().isUsingAliases();
						if (index == -1) {
							// the expression wasn't found, so we don't use an
							// alias
							useAlias = false;
						}

						sqlBuffer.append(e.getSql(_qualified, useAlias));
					}
					if (reverse != null && reverse.booleanValue()) {
						sqlBuffer.append(" DESC");
					}
				}
			}
		}
		return sqlBuffer.toString();
	}
	/**
	 * Groups and orders only by the inner query's aliases, so aliases must be on and index
	 * grouping off. For a SUM over a column with alias X, it writes "SUM( X )" from TMP.
	 */
	private String createOuterSelect(String sql, List<SqlExpression> expressions, List<SqlExpression> groupByExpressions, List<SqlExpression> orderByExpressions)
			throws IOlapSQLException {

		if (!getRepository().getDatabase().isUsingAliases()) {
			throw new IOlapSQLException("Unable to use subselects for grouping without aliases");
		}
		if (getRepository().getDatabase().isGroupingByIndex()) {
			throw new IOlapSQLException("Unable to use subselects for grouping with indeces");
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("SELECT ");
		boolean firstExpression = true;
		for (SqlExpression e : expressions) {
			if (!firstExpression) {
				buffer.append(", ");
			}
			firstExpression = false;
			if (!e.isAggregated()) {
				buffer.append(e.getAlias());
			} else {
				e = e.getRealExpression();
				AggregateExpression aggregateExpression = (AggregateExpression) e.getRealExpression();
				buffer.append(aggregateExpression.getAggregateFunctionText());
				buffer.append("( ");
				buffer.append(aggregateExpression.isDistinct() ? "DISTINCT " : "");
				buffer.append(e.getAlias());
				buffer.append(" )");
			}
		}
		buffer.append(" FROM ( " + sql + " ) TMP");

		boolean firstGroupBy = true;
		for (SqlExpression e : groupByExpressions) {
			if (firstGroupBy) {
				firstGroupBy = false;
				buffer.append(" GROUP BY ");
			} else {
				buffer.append(", ");
			}
			buffer.append(e.getAlias());
		}

		boolean firstOrderBy = true;
		for (SqlExpression e : orderByExpressions) {
			Boolean reverse = _orderByReverse.get(e);
			if (e.isOrderable()) {
				buffer.append(firstOrderBy ? " ORDER BY " : ", ");
				firstOrderBy = false;
				buffer.append(e.getAlias());
				if (reverse != null && reverse.booleanValue()) {
					buffer.append(" DESC");
				}
			}
		}
		return buffer.toString();
	}

	public SqlExpression getWhere() {
		return _where;
	}

	public void setDistinct(boolean distinct) {
		_distinct = distinct;
	}

	public void setQualifiedNames(boolean qualifiedNames) {
		_qualified = qualifiedNames;
	}

	public void setWhere(SqlExpression where) {
		_where = where;
	}

	public void setStartTables(Collection<Table> startTables) {
		_startTables = startTables;
	}

	/**
	 * DISTINCT is suppressed when any directly added expression has the BLOB type.
	 */
	private boolean usesBlobs() {
		for (SqlExpression expression : _expressions) {
			if (expression.getType() == SqlType.BLOB) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each configured table name, links whose source matches are collected, then ordered by
	 * destination using the same name order. Unmatched links follow in their original order. With
	 * order [B, A], links A->B and B->A come out as B->A, A->B.
	 */
	private Collection<Link> sortLinks(Collection<Link> links, boolean bySource) {
		List<Link> result = new ArrayList<Link>();
		for (String tableName : _tableOrder) {
			Collection<Link> subResult = new ArrayList<Link>();
			for (Link link : links) {
				if (!result.contains(link)) {
					if ((bySource && link.getSourceTable().getName().equalsIgnoreCase(tableName))
							|| (!bySource && link.getDestTable().getName().equalsIgnoreCase(tableName))) {
						subResult.add(link);
					}
				}
			}
			if (bySource) {
				subResult = sortLinks(subResult, false);
			}
			result.addAll(subResult);
		}
		// add the remaining links
		Collection<Link> unsortedLinks = new ArrayList<Link>(links);
		unsortedLinks.removeAll(result);
		result.addAll(unsortedLinks);
		return result;
	}

	/**
	 * With order [B, A] and tables {A, C, B}, the result is [B, A, C]; tables not named keep their
	 * original relative order after the named ones.
	 */
	private Collection<Table> sortTables(Collection<Table> tables) {
		List<Table> result = new ArrayList<Table>();
		table: for (String tableName : _tableOrder) {
			for (Table table : tables) {
				if (table.getName().equalsIgnoreCase(tableName)) {
					result.add(table);
					continue table;
				}
			}
		}
		// add the remaining tables
		Collection<Table> unsortedTables = new ArrayList<Table>(tables);
		unsortedTables.removeAll(result);
		result.addAll(unsortedTables);
		return result;
	}

	/**
	 * Only column expressions can match a table name; all others follow the sorted ones unchanged.
	 */
	private List<SqlExpression> sortExpressions(List<SqlExpression> expressions) {
		List<SqlExpression> result = new ArrayList<SqlExpression>();
		for (String tableName : _tableOrder) {
			for (SqlExpression expression : expressions) {
				if (expression.isInstanceOf(ColExpression.class)) {
					ColExpression colExpression = (ColExpression) expression.getRealExpression();
					Table table = colExpression.getColumn().getTable();
					if (table.getName().equalsIgnoreCase(tableName)) {
						// add expression here, so we sort the expressions the
						// right way

						if (!result.contains(expression)) {
							result.add(expression);
						}
					}
				}
			}
		}
		// add the remaining expressions
		Collection<SqlExpression> unsortedExpressions = new ArrayList<SqlExpression>(expressions);
		unsortedExpressions.removeAll(result);
		result.addAll(unsortedExpressions);
		return result;
	}

	/**
	 * True only if every group-by entry is a real non-virtual column and every other selected
	 * expression is an aggregate over a simple expression, for example SUM over a*b on two
	 * columns.
	 */
	private static boolean allowsSimpleGroupBy(List<SqlExpression> expressions, List<SqlExpression> groupByExpressions) {
		for (SqlExpression e : groupByExpressions) {
			if (!e.isInstanceOf(ColExpression.class)) {
				return false;
			}
			ColExpression colExp = (ColExpression) e.getRealExpression();
			if (colExp.getColumn() == null || colExp.getColumn().isVirtual()) {
				// virtual -> sub select needed
				return false;
			}

		}
		for (SqlExpression e : expressions) {
			if (groupByExpressions.contains(e)) {
				continue;
			}
			if (e.isInstanceOf(AggregateExpression.class)) {
				AggregateExpression ae = (AggregateExpression) e.getRealExpression();
				SqlExpression subExpression = ae.getSubExpression();
				if (isSimpleExpression(subExpression)) {
					continue;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Recursively accepts columns and binary operators over columns; a constant operand makes the
	 * whole expression non-simple.
	 */
	private static boolean isSimpleExpression(SqlExpression e) {
		if (e.isInstanceOf(ColExpression.class)) {
			return true;
		}
		if (!e.isInstanceOf(BinaryOperatorExpression.class)) {
			return false;
		}
		BinaryOperatorExpression boe = (BinaryOperatorExpression) e.getRealExpression();
		if (!isSimpleExpression(boe.getLeftExpression())) {
			return false;
		}
		if (!isSimpleExpression(boe.getRightExpression())) {
			return false;
		}
		return true;
	}

	private void addTable(StringBuffer sqlBuffer, Table t) throws IOlapSQLException {
		sqlBuffer.append(t.getSql(_useSchema));
		// table alias
		if (_qualified) {
			String tableStart = getRepository().getDatabase().getTableStartBracket();
			String tableEnd = getRepository().getDatabase().getTableEndBracket();
			sqlBuffer.append(" ");
			if (tableStart != null) {
				sqlBuffer.append(tableStart);
			}
			sqlBuffer.append(t.getName());
			if (tableEnd != null) {
				sqlBuffer.append(tableEnd);
			}
		}
	}

	/**
	 * Depth-first: for each link touching t, it writes the join keyword, the other table and the
	 * bracketed ON conditions, then recurses from the other table with the links not yet consumed.
	 * It returns every link it wrote.
	 */
	private Collection<Link> addJoins(StringBuffer sqlBuffer, Table t, Collection<Link> links) throws IOlapSQLException {
		Set<Link> usedLinks = new HashSet<Link>();
		for (Link link : links) {
			Table sourceTable = link.getSourceTable();
			Table targetTable = link.getDestTable();
			if (!sourceTable.equals(t) && !targetTable.equals(t)) {
				continue;
			}
			usedLinks.add(link);
			Table otherTable = sourceTable.equals(t) ? targetTable : sourceTable;
			sqlBuffer.append(" ");
			sqlBuffer.append(link.getJoin(t, otherTable));
			sqlBuffer.append(" ");
			addTable(sqlBuffer, otherTable);

			SqlExpression whereExpression = null;
			for (SqlExpression linkExpression : link.getExpressions()) {
				whereExpression = _whereFactory.createAnd(whereExpression, linkExpression);
			}
			whereExpression = _whereFactory.createAnd(whereExpression, link.getWhereExpression());

			whereExpression = _whereFactory.createBracket(whereExpression);

			sqlBuffer.append(" ON ");
			sqlBuffer.append(whereExpression.getSql(_qualified, false));
			sqlBuffer.append(" ");
			Set<Link> subLinks = new HashSet<Link>(links);
			subLinks.removeAll(usedLinks);
			usedLinks.addAll(addJoins(sqlBuffer, otherTable, subLinks));
		}
		return usedLinks;
	}
}
