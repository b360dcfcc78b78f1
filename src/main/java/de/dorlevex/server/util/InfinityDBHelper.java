/*
 * Encodes single values into a Cu cursor and decodes them back by reading type tags at an offset,
 * returning the offset after each value. Integer-like types are stored as longs, and Float and
 * BigDecimal are stored as doubles, so they decode as Long and Double rather than their original
 * classes. Composite values are written as an EntityClass tag followed by their parts. The info
 * helpers store and read a single string or long under an entity-class prefix in a
 * ControlledBTree.
 */
package de.dorlevex.server.util;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.btree.cursor.EntityClass;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.ControlledBTree;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public class InfinityDBHelper {
	
	/**
	 * Longer strings are cut to this many characters before storing, with a warning logged.
	 */
	public static final int MAX_STRING_LEN = 1024;

	/**
	 * Tags that mark the two composite encodings; decodeValue and skipValue compare against these
	 * to know how many parts follow.
	 */
	public static final EntityClass ENTITY_WEIGHTED_DOUBLE = new EntityClass(100);
	public static final EntityClass ENTITY_KEY = new EntityClass(101);

	/**
	 * Appends exactly one value to the cursor. Any failure, including the unencodable-type
	 * exception thrown below, goes through the catch and is converted with a message naming the
	 * value.
	 */
	public static void encodeValue(Object value, Cu c) throws IOlapException {
		try {
			if (value == null) {
				c.appendNull();
			}
			else if (value instanceof String) {
				// String as it is...
				String string = (String)value;
				if (string.length() > MAX_STRING_LEN) {
					string = string.substring(0, MAX_STRING_LEN);
					Log.warn("Truncated database-string " + string.substring(0,50) + "... to " + string.length() + " characters");
				}
				c.append(string);
			}
			else if (value instanceof Long) {
				c.append(((Long)value).longValue());
			}
			else if (value instanceof Integer) {
				c.append(((Integer)value).longValue());
			}
			else if (value instanceof Short) {
				c.append(((Short)value).longValue());
			}
			else if (value instanceof Byte) {
				c.append(((Byte)value).longValue());
			}
			else if (value instanceof BigInteger) {
				// BigInteger.longValue keeps only the low-order 64 bits, so values outside the
				// long range are stored altered.
				c.append(((BigInteger)value).longValue());
			}
			else if (value instanceof Double) {
				// Double as it is...
				c.append(((Double)value).doubleValue());
			}
			else if (value instanceof WeightedDouble) {
				// Stored as tag, value, weight; decoders must read the parts in this same order.
				c.append(ENTITY_WEIGHTED_DOUBLE);
				c.append(((WeightedDouble)value).doubleValue());
				c.append(((WeightedDouble)value).getWeight());
			}
			else if (value instanceof Float) {
				// Float as Double...
				c.append(((Float)value).doubleValue());
			}
			else if (value instanceof BigDecimal) {
				// BigDecimal as Double...
				c.append(((BigDecimal)value).doubleValue());
			}
			else if (value instanceof Boolean) {
				// Boolean as it is...
				c.append(((Boolean)value).booleanValue());
			}
			else if (value instanceof Date) {
				c.append((Date)value);
			}
			else if (value instanceof Key) {
				Key key = (Key)value;
				// Stored as tag, dimension name, key id; decoding needs a Model to turn the name
				// back into a Dimension.
				c.append(ENTITY_KEY);
				c.append(key.getDimension().getName());
				c.append(key.getId());
			}
			else {
				throw new IOlapException("The value " + value + " (class = " + value.getClass().toString() + ") is not encodable");
			}
		}
		catch (Throwable e) {
			throw IOlapException.convert(e, "Unable to add value " + value+ " to database ("+ e.getMessage() + ")");
		}
	}	

	/**
	 * Fills the array with consecutive values starting at offset o, advancing o past each one. An
	 * entity-class tag is always read as a weighted double (double then long), regardless of which
	 * class the tag holds.
	 */
	public static void decodeValues(Cu c, int o, Object [] values) throws IOlapException {
		for (int n=0; n<values.length ;n++) {
			switch (c.typeAt (o)) {
			case Cu.TYPE_NULL:
				values[n] = null;
				o = c.skipNull (o);
				break;
			case Cu.TYPE_LONG:
				values[n] = new Long(c.longAt (o));
				o = c.skipLong (o);
				break;
			case Cu.TYPE_BOOLEAN:
				values[n] = new Boolean(c.booleanAt (o));
				o = c.skipBoolean (o);
				break;
			case Cu.TYPE_FLOAT:
				values[n] = new Double(c.floatAt (o));
				o = c.skipFloat (o);
				break;
			case Cu.TYPE_DOUBLE:
				values[n] = new Double(c.doubleAt (o));
				o = c.skipDouble (o);
				break;
			case Cu.TYPE_STRING:
				values[n] = c.stringAt (o);
				o = c.skipString (o);
				break;
			case Cu.TYPE_DATE:
				values[n] = c.dateAt (o);
				o = c.skipDate (o);
				break;
			case Cu.TYPE_ENTITY_CLASS:
				o = c.skipEntityClass (o);
				double value = c.doubleAt (o);
				o = c.skipDouble (o);
				long weight = c.longAt (o);
				o = c.skipLong (o);
				values[n] = new WeightedDouble(value, (int)weight);
				break;
			default:
				throw new IOlapException("Internal error: Unexpected value-type " + c.typeAt (o) + " when decoding db-record " + c.toString());
			}
		}
	}

	/**
	 * Decodes one value at offset o. An offset equal to the cursor length means no value is
	 * present and yields null, not an error.
	 */
	public static Object decodeValue(Model model, Cu c, int o) throws IOlapException {
		if (c.length() == o) {
			return null;
		}
		switch (c.typeAt (o)) {
		case Cu.TYPE_NULL:
			return null;
		case Cu.TYPE_LONG:
			return new Long(c.longAt (o));			
		case Cu.TYPE_BOOLEAN:
			return new Boolean(c.booleanAt (o));
		case Cu.TYPE_FLOAT:
			return new Double(c.floatAt (o));
		case Cu.TYPE_DOUBLE:
			return new Double(c.doubleAt (o));
		case Cu.TYPE_STRING:
			return c.stringAt (o);
		case Cu.TYPE_DATE:
			return c.dateAt (o);
		// Any entity class other than the two known tags falls through to the default branch and
		// throws.
		case Cu.TYPE_ENTITY_CLASS:
			EntityClass klass = c.entityAt(o);
			o = c.skipEntityClass (o);
			if (klass.equals(ENTITY_WEIGHTED_DOUBLE)) {
	    		double value = c.doubleAt (o);
				o = c.skipDouble (o);
				long weight = c.longAt (o);
	    		return new WeightedDouble(value, (int)weight);
			}
			else if (klass.equals(ENTITY_KEY)) {
				if (model == null) {
					throw new IOlapException("Unable to use keys in database without model");
				}
	    		String val = c.stringAt (o);
				o = c.skipString (o);
				Dimension dimension = model.getDimension (val);
				if (dimension == null) {
					throw new IOlapException("Unknown attribute-dimension '" + val + "'");
				}
	    		// After the dimension name is skipped, the key id string is read and resolved
	    		// through the dimension.
	    		return dimension.findKey(null, c.stringAt (o));
			}
		default:
			throw new IOlapException("Internal error: Unexpected value-type " + c.typeAt (o) + " when decoding db-record");
		}
	}

	/**
	 * Returns the offset just after the value at o, using the same layouts as encodeValue, so
	 * callers can step over columns they do not decode.
	 */
	public static int skipValue(Cu c, int o) throws IOlapException {
		switch (c.typeAt (o)) {
		case Cu.TYPE_BOOLEAN:
			return c.skipBoolean (o);
		case Cu.TYPE_NULL:
			return c.skipNull (o);
		case Cu.TYPE_LONG:
			return c.skipLong (o);
		case Cu.TYPE_FLOAT:
			return c.skipFloat (o);
		case Cu.TYPE_DOUBLE:
			return c.skipDouble (o);
		case Cu.TYPE_STRING:
			return c.skipString (o);
		case Cu.TYPE_DATE:
			return c.skipDate (o);
		case Cu.TYPE_ENTITY_CLASS:
			EntityClass klass = c.entityAt(o);
			o = c.skipEntityClass (o);
			if (klass.equals(ENTITY_WEIGHTED_DOUBLE)) {
				o = c.skipDouble (o);
				return c.skipLong (o);
			}
			else if (klass.equals(ENTITY_KEY)) {
				o = c.skipString (o);
				return c.skipString (o);
			}
			// For an unknown entity class, only the tag itself is skipped.
			return o;
		default:
			throw new IOlapException("Internal error: Unexpected value-type " + c.typeAt (o) + " when decoding db-record");
		}
	}

	/**
	 * Unlike the other info helpers, this quietly does nothing when the tree is missing or closed
	 * instead of throwing.
	 */
	public static void writeStringInfo(ControlledBTree db, EntityClass entity, String value) throws IOException {
		if (db == null || db.isClosed()) {
			return;
		}
		Cu c = Cu.alloc().append(entity).append(value);
		db.insert(c);
	}

	public static void writeLongInfo(ControlledBTree db, EntityClass entity, long value) throws IOException {
	    checkDB(db);
		Cu c = Cu.alloc().append(entity).append(value);
		db.insert(c);
	}

	/**
	 * Builds a cursor holding only the entity tag, so o is the offset where the stored value
	 * begins. If db.next yields an entry, the long is read there; otherwise the result stays 0.
	 */
	public static long getLongInfo(ControlledBTree db, EntityClass entity) throws IOException {
	    checkDB(db);
		long value = 0;
		Cu c = Cu.alloc ().append(entity);
		int o = c.length();
		if (db.next(c, o)) {
			value = c.longAt(o);
		}
		return value;
	}

	public static String getStringInfo(ControlledBTree db, EntityClass entity, String defaultValue) throws IOException {
        checkDB(db);
		String value = defaultValue;
		Cu c = Cu.alloc ().append(entity);
		int o = c.length();
		// If no entry is found, the caller's defaultValue is returned unchanged.
		if (db.next(c, o)) {
			value = c.stringAt(o);
		}
		return value;
	}

	private static void checkDB(ControlledBTree db) throws IOException {
		if (db == null) {
			throw new IOException("BTree is already closed (null)");
		}
		if (db.isClosed()) {
			throw new IOException("BTree is already closed (closed)");
		}
	}

}
