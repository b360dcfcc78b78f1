/*
 * Renders a fixed value as SQL literal text according to its declared SqlType, and contributes no
 * tables or columns. getSql returns the alias when one is requested and set, NULL for a null
 * value, plain digits for INTEGER, DOUBLE and BOOLEAN, and otherwise a quoted string escaped with
 * the database's escape character. A value that fails to parse as a number surfaces as an
 * IOlapSQLException. Ordering and hashing follow the wrapped value.
 */
package de.dorlevex.sql.expressions;

import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.repository.SqlType;
import de.dorlevex.sql.repository.Table;
import de.dorlevex.util.StringHelper;

import java.math.BigInteger;
import java.util.Collection;

/**
 * A sql constant expression i.e. a number or a string.
 *
 */
public class ConstExpression extends BasicExpressionImpl {
	private Object _value;
	private SqlType _type;
	private Database _database;
	/**
	 * Optional prefix placed before the generic parse-failure text in the exception raised by
	 * getSql.
	 */
	private String _conversionMessage;
	private String _alias;
	
	public ConstExpression(Database database, Object value, SqlType type) {
		this(database, value, type, null, null);
	}

	public ConstExpression(Database database, Object value, SqlType type, String conversionMessage, String alias) {
		_database = database;
		_value = value;
		_type = type;
		_conversionMessage = conversionMessage;
		_alias = alias;
	}

	public void addTables(Collection<SqlExpression> checked, Collection<Table> tables, boolean allTables) {
		// we don't have tables
	}

	public void addColumns(Collection<SqlExpression> checked, Collection<Table.Column> columns) {
		// we don't have columns
	}

	public String getSql(boolean qualified, boolean useAlias) throws IOlapSQLException {
		try {
			if (useAlias && _alias != null)
				return _alias;

			if (_value == null)
				return "NULL";

			// Parsing through BigInteger accepts integers of any size and normalises them, so
			// "007" yields "7", while "1.5" throws NumberFormatException and ends in the catch
			// below.
			if (_type == SqlType.INTEGER) {
				BigInteger l = new BigInteger(_value.toString());
				return l.toString();
			} else if (_type == SqlType.DOUBLE) {
				// Double.toString may switch to exponent notation, for example 1.0E10 for
				// 10000000000.
				Number d = new Double(_value.toString());
				return Double.toString(d.doubleValue());
			} else if (_type == SqlType.BOOLEAN) {
				if (_value instanceof Boolean) {
					Boolean b = (Boolean) _value;
					return b.booleanValue() ? "TRUE" : "FALSE";
				}
				// true and false are recognised in any letter case; other text falls through to a
				// long, so "1" yields "1" and "yes" raises the conversion error.
				if (_value.toString().equalsIgnoreCase("true")) {
					return "TRUE";
				} else if (_value.toString().equalsIgnoreCase("false")) {
					return "FALSE";
				}
				Number l = new Long(_value.toString());
				return Long.toString(l.longValue());
			}
			String str = _value.toString();

			// escape the escape character itself and single quotes
			String esc = _database.getEscapeCharacter();
			// The escape character is doubled before quotes are escaped, so escapes added on the
			// next line are not doubled again; when the escape character is the single quote
			// itself, this one replacement already turns it's into 'it''s'.
			str = StringHelper.replace(str, esc,  esc + esc);
			if (!"'".equals(esc))
				str = StringHelper.replace(str, "'", esc + "'");
			return "'" + str + "'";
		} catch (NumberFormatException e) {
			String message = "Unable to convert the value '" + _value + "' to a number";
			if (_conversionMessage != null)
				message = _conversionMessage + " (" + message + ")";
			throw new IOlapSQLException(message);
		}
	}

	public String getAlias() {
		return _alias;
	}

	public SqlType getType() {
		return _type;
	}

	public boolean isAggregated() {
		return false;
	}

	@Override
	public boolean isOrderable() {
		return false;
	}

	@Override
	public int compareTo(SqlExpression o) {
		// Non-constant operands, null values and non-Comparable values fall back to the base class
		// ordering.
		if (!(o instanceof ConstExpression)) {
			return super.compareTo(o);
		}
		if(_value == null || !(_value instanceof Comparable<?>))
			return super.compareTo(o);
		ConstExpression co = (ConstExpression) o;
		if(co._value == null || !(co._value instanceof Comparable<?>))
			return super.compareTo(o);
		// both are comparable
		if(!_value.getClass().equals(co._value.getClass()))
			return _value.getClass().getName().compareTo(co._value.getClass().getName());
		// Reached only when both values share a class; differing classes were ordered above by
		// class name, so an Integer sorts before a String whatever their contents.
		return ((Comparable<Object>)_value).compareTo(co._value);
	}

	@Override
	public int hashCode() {
		// The hash depends on the value alone, so constants with equal values but different types
		// or aliases share a hash.
		if(_value == null)
			return 0;
		return _value.hashCode();
	}
	
}
