/*
 * Builds a single-table UPDATE: SET pairs come from addExpression and ANDed equality tests from
 * addWhere, each column paired with its value. The table is taken from the SET expressions only,
 * and more than one table is rejected.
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

/**
 * This class generates a UPDATE statement for the defined expressions and value
 * object list.
 */
public class UpdateGenerator extends SQLGenerator {
	private List<ColExpression> _expressions = new ArrayList<ColExpression>();
	private List<ColExpression> _whereExpressions = new ArrayList<ColExpression>();
	/**
	 * Keyed by expression, so adding the same column twice writes two SET entries that both use
	 * the last value.
	 */
	private Map<ColExpression, Object> _values = new HashMap<ColExpression, Object>();
	private Map<ColExpression, Object> _whereValues = new HashMap<ColExpression, Object>();
	private boolean _useTableAlias = true;
	public UpdateGenerator(SQLRepository repository) throws SQLException {
		super(repository);
	}
	public void addExpression(ColExpression e, Object value) {
		_expressions.add(e);
		_values.put(e, value);
	}
	public void addWhere(ColExpression e, Object value) {
		_whereExpressions.add(e);
		_whereValues.put(e, value);
	}
	@Override
	public String getSql() throws IOlapSQLException {
		Set<Table> usedTables = new HashSet<Table>();
		for (SqlExpression e : _expressions) {
			e.addTables(usedTables);
		}
		if (usedTables.size() > 1) {
			throw new IOlapSQLException("Unable to generate UPDATE statement with multiple tables");
		}
		Table table = usedTables.iterator().next();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE " + table.getSql(_useTableAlias) + " SET");
		boolean first = true;
		for (ColExpression e : _expressions) {
			if (!first) {
				sql.append(",");
			}
			first = false;
			Object value = _values.get(e);
			// Column names are written unqualified, matching a single-table UPDATE.
			sql.append(" " + e.getSql(false, false) + " = " + getValue(e, value));
		}
		if (!_whereExpressions.isEmpty()) {
			sql.append(" WHERE");
		}
		first = true;
		for (ColExpression e : _whereExpressions) {
			if (!first) {
				sql.append(" AND");
			}
			first = false;
			Object value = _whereValues.get(e);
			// A null value is compared with IS, since SQL = never matches NULL.
			sql.append(" " + e.getSql(false, false) + (value == null ? " IS " : " = ") + getValue(e, value));
		}

		return sql.toString();
	}
}
