/*
 * Converts raw values into the types the server's expressions use. `normalizeDatabaseResult()`
 * maps JDBC results onto a smaller set of types. `convert()` turns a value into a target
 * `ExpressionType`, optionally parsing strings with a format pattern and locale. `convertFact()`
 * applies `convert()` with a fact's declared type and falls back to the original value when
 * conversion fails.
 */
package de.dorlevex.server.util;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.dimension.FactHelper;

import java.sql.Blob;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ValueConverter {

	/**
	 * Byte arrays and Blobs become Strings decoded with the platform default charset; a Blob is
	 * read in full from JDBC position 1. Integers widen to `Long` and Floats to `Double`, so
	 * callers only see 64-bit numbers.
	 */
	public static Object normalizeDatabaseResult(Object o) throws SQLException {
		if ( o == null ) {
			return null;
		}
		
		else if ( o instanceof byte[] ) {
			return new String((byte[]) o);
		} else if ( o instanceof Blob ) {
			Blob blob = (Blob) o;
			return new String(blob.getBytes(1, (int)blob.length()));
		} else if ( o instanceof Integer ) {
			return new Long(((Integer) o).longValue());
		} else if ( o instanceof Float ) {
			return new Double((Float)o);
		}
		return o;
	}
	
	/**
	 * A null target type passes the value through unchanged, and a null value always yields null
	 * whatever the target.
	 */
	public static Object convert(Object fromValue, ExpressionType toType, String format, Locale locale) throws IOlapError {
		
		if ( toType == null ) {
			return fromValue;
		}
		if ( fromValue == null ) {
			return null;
		}
		
		if ( toType.equals(Expression.TYPE_BOOLEAN) ) {
			if ( fromValue instanceof Boolean ) {
				return fromValue;
			}
			else if ( fromValue instanceof Number ) {
				// Any non-zero long value is true. The value is truncated first, so 0.5 gives
				// longValue 0 and converts to false.
				Number from = (Number) fromValue;
				return new Boolean(from.longValue() != 0);
			}
			else if ( fromValue instanceof String ) {
				String from = (String) fromValue;
				if ( "true".equalsIgnoreCase(from) ) {
					return Boolean.TRUE;
				}
				else if ( "false".equalsIgnoreCase(from) ) {
					return Boolean.FALSE;
				}
				else {
					throw new IOlapError(new StringBuilder("Unable to convert string ").append(from).append(" to boolean").toString());
				}
			}
			else {
				throw new IOlapError(new StringBuilder("Unable to convert value of type ").append(fromValue.getClass()).append(" to boolean").toString());
			}
		}
		else if ( toType.equals(Expression.TYPE_DATE) ) {
			if ( fromValue instanceof Date ) {
				return fromValue;
			}
			else if ( fromValue instanceof Number ) {
				Number from = (Number) fromValue;
				// Numbers are read as milliseconds since the epoch.
				return new Date(from.longValue());
			}
			else if ( fromValue instanceof String ) {
				String from = (String) fromValue;
				try {
					// String dates require a format pattern; without one the conversion fails.
					// Parse errors are reported with the same message.
					DateFormat dateFormat = getDateFormat(format, locale);
					if ( dateFormat == null ) {
						throw new IOlapError(new StringBuilder("Unable to convert string ").append(from).append(" to date").toString());
					}
					return dateFormat.parse((String) fromValue);
				}
				catch(Throwable e) {
					throw new IOlapError(new StringBuilder("Unable to convert string ").append(from).append(" to date").toString());
				}
			}
			else {
				throw new IOlapError(new StringBuilder("Unable to convert value of type ").append(fromValue.getClass()).append(" to date").toString());
			}
		}
		else if ( toType.equals(Expression.TYPE_DOUBLE) ) {
			if (fromValue instanceof Number) {
				Number from = (Number)fromValue;
				return new Double(from.doubleValue());
			}
			else if ( fromValue instanceof String ) {
				String from = (String) fromValue;
				// A blank or whitespace-only string converts to null rather than failing.
				from = from.trim();
				if ( from.length() == 0 ) {
					return null;
				}
				try {
					// With a format, the pattern uses the locale's symbols. For example,
					// "#,##0.00" with `Locale.GERMAN` parses "1.234,5" as 1234.5. Without a
					// format, the locale's default number parser is used.
					DecimalFormat f = getDecimalFormat(format, locale);
					if ( format != null ) {
						return new Double(f.parse(from).doubleValue());
					} else {
						return new Double(NumberFormat.getInstance(locale).parse(from).doubleValue());
					}
				}
				catch(Throwable e) {
					throw new IOlapError(new StringBuilder("Unable to convert string ").append(from).append(" to double").toString());
				}
			}
			else {
				throw new IOlapError("Unable to convert value to double");
			}
		}
		else if ( toType.equals(Expression.TYPE_INTEGER) ) {
			if (fromValue instanceof Number) {
				Number from = (Number)fromValue;
				return new Long(from.longValue());
			}
			else if ( fromValue instanceof String ) {
				String from = (String) fromValue;
				from = from.trim();
				if ( from.length() == 0 ) {
					return null;
				}
				try {
					// With a format, the parsed number is truncated, so "3,7" under a German
					// pattern gives 3. Without a format, the text must be a plain integer, so
					// "3.0" fails.
					DecimalFormat f = getDecimalFormat(format, locale);
					if ( format != null ) {
						return new Long(f.parse(from).longValue());
					} else {
						return new Long(from);
					}
				}
				catch(Throwable e) {
					throw new IOlapError(new StringBuilder("Unable to convert string ").append(from).append(" to integer").toString());
				}
			}
			else {
				throw new IOlapError("Unable to convert value to double");
			}
		}
		else if ( toType.equals(Expression.TYPE_STRING) ) {
			// Any non-null value converts to a string via `toString()`.
			return fromValue.toString();
		}
		
		else {
			throw new IOlapError(new StringBuilder("Unable to convert to target-type ").append(toType).append(" (invalid target-type)").toString());
		}
	}

	private static DecimalFormat getDecimalFormat(String format, Locale locale) {
		if ( format != null ) {
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
			return new DecimalFormat(format, symbols);
		}
		return null;
	}
	
	private static DateFormat getDateFormat(String format, Locale locale) {
		if ( format != null ) {
			return new SimpleDateFormat(format, locale);
		}
		return null;
	}
	
	/**
	 * Uses the type declared for the fact, no format, and the JVM default locale. When conversion
	 * fails, the original value is returned, and a warning is logged only if `reportError` is set.
	 */
	public static Object convertFact(Object value, Key fact, boolean reportError) throws IOlapException {
		if ( value == null ) {
			return null;
		}
		ExpressionType type = FactHelper.getFactType(fact);
		if ( type == null ) {
			return value;
		}
		try {
			return convert(value, type, null, Locale.getDefault());
		}
		catch(IOlapError e) {
			if ( reportError ) {
				Log.warn(e.getMessage());
			}
			return value;
		}
		
	}
	
}
