/*
 * Builds and parses composite keys as a growable byte array in which each value is a tag byte
 * followed by its payload, and orders keys by unsigned byte comparison. The append methods write
 * at len and grow data as needed. Each xxxAt method decodes the value whose tag sits at a given
 * offset, and the matching skipXxx returns the offset just after it, so a reader walks a key by
 * alternating the two. Ints, longs, entity codes and int arrays keep only their significant bytes
 * and add that count to the tag, which typeAt folds back to the base type.
 */
package de.dorlevex.btree.cursor;

import de.dorlevex.btree.impl.ArrayHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;

public class Cu implements Comparable<Cu> {
	/**
	 * Strings take one byte per char; if this charset is unavailable, the platform default is
	 * used.
	 */
	private static final String DEFAULT_ENCODING = "ISO8859_1";
	
	/**
	 * The tag ranges do not overlap: int 3-7, long 8-16, boolean 19-20, entity 23-27, int array
	 * 29-33 and single-element int array 34-38. Each offset is the payload byte count, or the
	 * boolean value.
	 */
	public static final byte TYPE_STRING = 1;
	public static final byte TYPE_BYTE = 2;
	public static final byte TYPE_INT = 3;
	
	public static final byte TYPE_LONG = 8;
	
	public static final byte TYPE_FLOAT = 17;
	public static final byte TYPE_DOUBLE = 18;
	public static final byte TYPE_BOOLEAN = 19;
		
	public static final byte TYPE_DATE = 21;
	public static final byte TYPE_NULL = 22;
	public static final byte TYPE_ENTITY_CLASS = 23;
	
	public static final byte TYPE_BYTEARRAY = 28;
	public static final byte TYPE_INTARRAY = 29;
	public static final byte TYPE_INTARRAY_SINGLE = 34;
	
	/**
	 * data may be longer than len. Only the first len bytes belong to the key, and comparison,
	 * hashing and getCopy all stop at len.
	 */
	public byte[] data;
	public int len;
	
	public Cu(byte[] b) {
		this(b, 0, b.length);		
	}
	
	/**
	 * Copies the given range into an array of exactly len bytes.
	 */
	public Cu(byte[] b, int pos, int len) {
		this.data = new byte[len];
		System.arraycopy(b, pos, this.data, 0, len);
		this.len = len;
	}
	
	public Cu(String name) {
		this();
		append(name);
	}
	
	public Cu() {
		this.data = new byte[256];
	}
	
	public static Cu alloc() {
		return new Cu();
	}
	
	/**
	 * Uses b itself as the backing array. Because data.length equals len, the first append moves
	 * the key to a new array.
	 */
	public static Cu wrap(byte[] b) {
		Cu cu = new Cu();
		cu.data = b;
		cu.len = b.length;
		return cu;
	}
	
	public void copyTo(byte[] b, int offset) {
		System.arraycopy(data, 0, b, offset, len);
	}
	
	public Cu clear() {
		this.len = 0;
		return this;
	}
		
	/**
	 * Walks the values by tag, quoting strings, bracketing arrays and separating values with
	 * spaces. data is replaced by ArrayHelper.copyOf(data, len) while printing, and the original
	 * array is put back on every return path.
	 */
	public String toString() {
		byte[] shared = data;
		data = ArrayHelper.copyOf(data, len);
		StringBuffer b = new StringBuffer();
		int n = 0;
		byte t = 0;
		String s;
		int start;
		try {
			while (n < len) {
				t = typeAt(n);
				switch (t) {
				case Cu.TYPE_STRING:
					n++;
					b.append("\"");
					start = n;
					for (; data[n] != 0; n++) {
					}
					s = new String(data, start, n - start, DEFAULT_ENCODING);
					b.append(s);
					b.append("\"");
					n++;
					break;
				case Cu.TYPE_BYTE:
					b.append(byteAt(n));
					n = skipByte(n);
					break;
				case Cu.TYPE_INT:
					b.append(intAt(n));
					n = skipInt(n);
					break;
				case Cu.TYPE_LONG:
					b.append(longAt(n));
					n = skipLong(n);
					break;
				case TYPE_FLOAT:
					b.append(floatAt(n));
					n = skipFloat(n);
					break;
				case TYPE_DOUBLE:
					b.append(doubleAt(n));
					n = skipDouble(n);
					break;
				case TYPE_BOOLEAN:
					b.append(booleanAt(n) ? "TRUE" : "FALSE");
					n = skipBoolean(n);
					break;				
				case TYPE_DATE:
					b.append(dateAt(n));
					n = skipDate(n);
					break;
				case TYPE_NULL:
					b.append("NULL");
					n = skipNull(n);
					break;					
				case TYPE_ENTITY_CLASS:
					b.append(entityAt(n).toString());
					n = skipEntityClass(n);
					break;

				case TYPE_BYTEARRAY:
					byte[] data = bytesAt(n);
					b.append("[");
					for (int i = 0; i < data.length; i++) {
						if (i > 0) {
							b.append(",");
						}
						b.append(data[i]);
					}
					b.append("]");
					n = skipBytes(n);
					break;
				case TYPE_INTARRAY:
				case TYPE_INTARRAY_SINGLE:
					int[] idata = intsAt(n);
					b.append("[");
					for (int i = 0; i < idata.length; i++) {
						if (i > 0) {
							b.append(",");
						}
						b.append(idata[i]);
					}
					b.append("]");
					n = skipInts(n);
					break;
				default:
					// An unrecognised tag stops decoding, and the message lists the whole array.
					b.append("!Unknown datatype "+t+" at position "+ n+ " in "+Arrays.toString(this.data));
					this.data = shared;
					return b.toString();
				}
				if (n < len) {
					b.append(" ");
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// A value that runs past the end of the array keeps the text printed so far and adds
			// its tag.
			b.append("... ["+t+"]");
		} catch (Throwable e) {
			// Any other failure discards the partial text and returns only the exception message.
			b = new StringBuffer();
			b.append(e.getMessage());
		}
		this.data = shared;
		return b.toString();
	}

	@Override
	public int hashCode() {
		int h = 1;
		for (int n = 0; n < len; n++) {
			// Only the first len bytes are hashed, matching equals, so keys with equal content
			// hash alike whatever their spare capacity.
			h = 31 * h + data[n];
		}
		return h;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Cu)) {
			return false;
		}
		Cu c = (Cu)o;
		if (c.len != len) {
			return false;
		}
		for (int n = 0; n < len; n++) {
			if (data[n] != c.data[n]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Compares bytes as unsigned values; when one key is a prefix of the other, the shorter one
	 * sorts first. Example: {3} (the int 0) against {4, 1} (the int 1) gives 3 - 4 = -1.
	 */
	public final int compareTo(Cu o) {
		byte[] oData = o.data;
		int s = Math.min(len, o.len);
		int n = 0;
		
		for (int i = s; --i >= 0;) {
			byte b1 = data[n];
			byte b2 = oData[n];
			if (b1 != b2) {
				return (b1  & 0xFF)- (b2 & 0xFF);
			}
			n++;
		}
		return len - o.len;
	}
		
	public Cu append(Cu c) {
		increaseLength(c.len);
		System.arraycopy(c.data, 0, data, len, c.len);
		len += c.len;
		return this;
	}
	
	public Cu append(EntityClass entity) {
		if (entity == null) {
			throw new RuntimeException("Invalid entity");
		}
		// The entity code is stored like an int: tag 23 plus its significant byte count, then
		// those bytes.
		int size = getIntLen(entity.getCode());
		increaseLength(1 + size);
		data[len++] = (byte)(TYPE_ENTITY_CLASS + size);
		writeCompressedInt(entity.getCode(), size);
		return this;
	}
	
	public EntityClass entityAt(int i) {
		int size = data[i] - TYPE_ENTITY_CLASS;
		int ts = readCompressedInt(i + 1, size);
		return new EntityClass(ts);	
	}

	public int skipEntityClass(int i) {
		int size = data[i] - TYPE_ENTITY_CLASS;
		return i + size + 1;		
	}
	
	public Cu append(long v) {
		// Example: 2^40 has its highest non-zero byte at shift 40, so size is 6, the tag is 14 and
		// six bytes follow. The value 0 is just tag 8.
		int size = getLongLen(v);
		increaseLength(1 + size);
		data[len++] = (byte)(TYPE_LONG + size);
		writeCompressedLong(v, size);
		return this;
	}

	/**
	 * Also accepts an int-tagged value and returns it widened.
	 */
	public long longAt(int i) {
		byte type = typeAt(i);
		if (type == TYPE_INT) {
			return intAt(i);
		}
		if (type == TYPE_LONG) {
			int size = data[i] - TYPE_LONG;
			return readCompressedLong(i + 1, size);
		}
		throw new RuntimeException("Excepting long at " + i + " in " + this);
	}
	
	
	public int skipLong(int o) {
		int type = typeAt(o);
		if (type == TYPE_INT) {
			return skipInt(o);
		} else if (type == TYPE_LONG) {
			int size = data[o] - TYPE_LONG;
			return o + 1 + size;
		}
		throw new RuntimeException("Expected long at " + o + " in " + this);
	}

	public Cu append(int v) {
		// Example: 300 is 0x012C, so size is 2 and the bytes are 5, 1, 44. The value 0 is only tag
		// 3, and any negative value has a non-zero top byte and takes all 4 bytes.
		int size = getIntLen(v);
		increaseLength(1 + size);
		data[len++] = (byte)(TYPE_INT + size);
		writeCompressedInt(v, size);
		return this;
	}


	/**
	 * A long-tagged value is read through longAt and cast, which keeps only its low 32 bits.
	 */
	public final int intAt(int i) {
		if (typeAt(i) == TYPE_INT) {
			int size = data[i] - TYPE_INT;
			return readCompressedInt(i + 1, size);
		} else if (typeAt(i) == TYPE_LONG) {
			return (int)longAt(i);
		}
		throw new RuntimeException("Excepting int at " + i + " in " + this);
	}
		
	/**
	 * Expects an int tag; its offset from TYPE_INT is the payload length.
	 */
	public int skipInt(int o) {
		int size = data[o] - TYPE_INT;
		return o + size + 1;		
	}
	
	
	
	public Cu append(byte v) {
		increaseLength(2);
		data[len++] = TYPE_BYTE;
		data[len++] = v;
		return this;
	}
	
	/**
	 * Returns the signed payload byte after the tag without checking the tag.
	 */
	protected final int byteAt(int i) {
		return data[i+1];
	}
		
	public int skipByte(int o) {
		return o + 2;
	}
	
	/**
	 * Tag 18 followed by the 8 raw bits big-endian. A float passed to append is widened and stored
	 * this way.
	 */
	public Cu append(double d) {
		increaseLength(9);
		data[len++] = TYPE_DOUBLE;
		long v = Double.doubleToLongBits(d);
		writeLong(v);
		return this;
	}
	
	public double doubleAt(int o) {
		long v = readLong(o + 1);
		return Double.longBitsToDouble(v);
	}
	
	public int skipDouble(int o) {
		return o + 9;
	}
	
	/**
	 * Reads 4 big-endian bytes of float bits after the tag.
	 */
	public float floatAt(int o) {
		int v = readInt(o + 1);
		return Float.intBitsToFloat(v);
	}
	
	public int skipFloat(int o) {
		return o + 5;
	}

	/**
	 * Writes tag 1, the encoded bytes and a terminating 0. Readers end the string at the first
	 * zero byte.
	 */
	public Cu append(String v) {
		byte[] bytes;
		try {
			bytes = v.getBytes(DEFAULT_ENCODING);		
		} catch (UnsupportedEncodingException e) {
			bytes = v.getBytes();
		}
		int slen = bytes.length;
		increaseLength(slen + 2);
		data[len++] = TYPE_STRING;
		System.arraycopy(bytes, 0, data, len, slen);
		len += slen;
		data[len++] = 0;
		return this;
	}
	
	/**
	 * Omits the terminating 0, so the result is a byte prefix of any key holding, at this
	 * position, a string that starts with v.
	 */
	public Cu appendStringPrefix(String v) {
		byte[] bytes;
		try {
			bytes = v.getBytes(DEFAULT_ENCODING);		
		} catch (UnsupportedEncodingException e) {
			bytes = v.getBytes();
		}
		int slen = bytes.length;
		increaseLength(slen + 1);
		data[len++] = TYPE_STRING;
		System.arraycopy(bytes, 0, data, len, slen);
		len += slen;
		return this;
	}
	
	public String stringAt(int n) {
		// The message reports the offset after the tag, because n was already advanced.
		if (data[n++] != TYPE_STRING) {
			throw new RuntimeException("String expected at " + n + " in " + this);
		}
		int p = n;
		for (; data[n] != 0; n++) {
		}
		try {
			return new String(data, p, n - p, DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {
			return new String(data, p, n - p);
		}
	}
	
	
	public int skipString(int n) {
		n++;
		for (; data[n] != 0; n++);
		return n + 1;
	}
	
	
	public Cu append(boolean v) {
		increaseLength(1);
		// There is no payload: tag 19 means false and 20 means true.
		data[len++] = (byte)(TYPE_BOOLEAN + (v ? 1 : 0));
		return this;
	}
	
	public boolean booleanAt(int o) {
		byte type = data[o];
		if (type != TYPE_BOOLEAN && type != (TYPE_BOOLEAN+1)) {
			throw new RuntimeException("Boolean expected at " + o + " in " + this);
		}
		if (type == (TYPE_BOOLEAN + 1)) {
			return true;
		}
		return false;
	}

	public int skipBoolean(int o) {
		return o + 1;
	}
	
	/**
	 * Stores the getTime() milliseconds as 8 big-endian bytes after tag 21.
	 */
	public Cu append(Date d) {
		increaseLength(9);
		data[len++] = TYPE_DATE;
		writeLong(d.getTime());
		return this;
	}
	
	public Date dateAt(int i) {		
		long ts = readLong(i + 1);
		return new Date(ts);
	}
	
	public int skipDate(int o) {
		return o + 9;
	}
	
	public Cu append(int[] buffer) {
		return append(buffer, 0, buffer.length);
	}
	
	public Cu append(int[] buffer, int offset, int bLen) {
		// All values share one width: the largest significant byte count, with the scan stopping
		// once it reaches 4. The layout is tag 29 plus width, a 4-byte count, then each value.
		// Example: {1, 300} gives 31, 0,0,0,2, 0,1, 1,44. An empty or all-zero array stores only
		// the tag and the count.
		if (bLen != 1) {
			int size = 0;
			for (int n = 0; n < bLen; n++) {
				size = Math.max(size, getIntLen(buffer[offset + n]));
				if (size >= 4) {
					break;
				}
			}
			increaseLength(bLen * size + 5);
			data[len++] = (byte) (TYPE_INTARRAY + size);
			writeInt(bLen);
			for (int n = 0; n < bLen; n++) {
				writeCompressedInt(buffer[offset + n], size);
			}
			return this;
		}
		// A single element has no count: tag 34 plus its byte count, then the compressed value.
		increaseLength(5);
		int size = getIntLen(buffer[offset]);
		data[len++] = (byte) (TYPE_INTARRAY_SINGLE + size);
		writeCompressedInt(buffer[offset], size);
		return this;
	}

	public int[] intsAt(int o) {
		byte type = data[o++];
		if (type >= TYPE_INTARRAY_SINGLE && type <= TYPE_INTARRAY_SINGLE+4) {
			int size = type - TYPE_INTARRAY_SINGLE;
			int v = readCompressedInt(o, size);
			return new int[] { v };
		} else if (type >= TYPE_INTARRAY && type <= TYPE_INTARRAY+4) {
			int size = type - TYPE_INTARRAY;
			int len = readInt(o);
			o += 4;
			int[] result = new int[len];
			for (int n = 0; n < len; n++) {
				result[n] = readCompressedInt(o, size);
				o += size;
			}
			return result;
		}
		throw new RuntimeException("Excepted int-array at " + o + " in " + this);
	}

	public int skipInts(int o) {
		byte type = data[o];
		if (type >= TYPE_INTARRAY_SINGLE && type <= TYPE_INTARRAY_SINGLE+4) {
			int size = type - TYPE_INTARRAY_SINGLE;
			return o + 1 + size;
		} else {
			// Any tag outside the single-element range is treated as a counted array, without a
			// check.
			int size = type - TYPE_INTARRAY;
			int len = readInt(o + 1);
			return o + 1 + 4 + len * size;
		}
	}
	
	public Cu append(byte[] buffer) {
		return append(buffer, 0, buffer.length);
	}
	
	/**
	 * Tag 28, a 4-byte big-endian length, then the raw bytes. bytesAt returns them in a new array.
	 */
	public Cu append(byte[] buffer, int offset, int bLen) {
		increaseLength(bLen + 5);
		data[len++] = TYPE_BYTEARRAY;
		writeInt(bLen);
		System.arraycopy(buffer, offset, data, len, bLen);
		len += bLen;
		return this;
	}

	public byte[] bytesAt(int o) {
		if (data[o] != TYPE_BYTEARRAY) {
			throw new RuntimeException("Excepted byte-array at " + o + " in "	+ this);
		}
		int len = readInt(o + 1);
		byte[] result = new byte[len];
		System.arraycopy(data, o + 5, result, 0, len);
		return result;
	}
	
	public int skipBytes(int o) {
		int len = readInt(o + 1);
		return o + 1 + 4 + len;
	}
		
	public Cu appendNull() {
		increaseLength(1);
		data[len++] = TYPE_NULL;
		return this;
	}
	
	public int skipNull(int o) {
		return o + 1;
	}

	/**
	 * Reallocates only when fewer than v bytes remain, adding 128 spare bytes so that short
	 * appends in a row do not each reallocate. Bytes beyond len are not carried over.
	 */
	private void increaseLength(int v) {
		if (data.length < len + v) {	
			byte[] newData = new byte[len + v + 128];
			System.arraycopy(data, 0, newData, 0, len);
			data = newData;
		}
	}
	
	public final int length() {
		return len;
	}

	public Cu getCopy() {
		return new Cu(data, 0, len);
	}
	
	// tag bytes of compressed types carry their byte count as an offset to the base type
	public byte typeAt(int n) {
		// Example: 5 (a 2-byte int) maps to 3 and 14 (a 6-byte long) maps to 8. Single-element int
		// arrays map to TYPE_INTARRAY, and tags without a range pass through unchanged.
		byte type = data[n]; 
		if (type >= TYPE_INT && type <= TYPE_INT + 4) {
			type = TYPE_INT;
		} else if (type >= TYPE_LONG && type <= TYPE_LONG + 8) {
			type = TYPE_LONG;
		} else if (type >= TYPE_ENTITY_CLASS && type <= TYPE_ENTITY_CLASS + 4) {
			type = TYPE_ENTITY_CLASS;
		} else if (type >= TYPE_INTARRAY && type <= TYPE_INTARRAY + 4) {
			type = TYPE_INTARRAY;
		} else if (type >= TYPE_INTARRAY_SINGLE && type <= TYPE_INTARRAY_SINGLE + 4) {
			type = TYPE_INTARRAY;
		} else if (type >= TYPE_BOOLEAN && type <= TYPE_BOOLEAN + 1) {
			type = TYPE_BOOLEAN;
		}
		return type;
	}

	public void set(Cu other) {
		this.data = ArrayHelper.copyOf(other.data, other.len);
		this.len = other.len;
	}
	
	public Cu append(CuAppendable v) {
		v.appendTo(this);
		return this;
	}

	/**
	 * Moves the end marker without touching data, so shrinking it drops the trailing values.
	 */
	public Cu setLength(int len) {
		this.len = len;
		return this;
	}
	
	private void writeLong(long v) {
			data[len++] = (byte)((v >>> 56) & 0xFF);
			data[len++] = (byte)((v >>> 48) & 0xFF);
			data[len++] = (byte)((v >>> 40) & 0xFF);
			data[len++] = (byte)((v >>> 32) & 0xFF);
			data[len++] = (byte)((v >>> 24) & 0xFF);
			data[len++] = (byte)((v >>> 16) & 0xFF);
			data[len++] = (byte)((v >>> 8) & 0xFF);
			data[len++] = (byte)((v >>> 0) & 0xFF);
	}
	
	private void writeInt(int v) {
		data[len++] = (byte)((v >>> 24) & 0xFF);
		data[len++] = (byte)((v >>> 16) & 0xFF);
		data[len++] = (byte)((v >>> 8) & 0xFF);
		data[len++] = (byte)((v >>> 0) & 0xFF);
	}
	
	/**
	 * Counts from the highest non-zero byte: 0 gives 0, 255 gives 1, 256 gives 2, and any negative
	 * value gives 4.
	 */
	private int getIntLen(int v) {
		if ((byte) ((v >>> 24) & 0xFF) != 0) {
			return 4;
		} else 	if ((byte) ((v >>> 16) & 0xFF) != 0) {
			return 3;
		} else if ((byte) ((v >>> 8) & 0xFF) != 0) {
			return 2;
		} else if ((byte) (v & 0xFF) != 0) {
			return 1;
		}
		return 0;
	}
	
	private int getLongLen(long v) {
		if ((byte) (v >>> 56 & 0xFF) != 0) {
			return 8;
		} else if ((byte)((v >>> 48) & 0xFF) != 0) {
			return 7;
		} else if ((byte)((v >>> 40) & 0xFF) != 0) {
			return 6;
		} else if ((byte)((v >>> 32) & 0xFF) != 0) {
			return 5;
		} else if ((byte)((v >>> 24) & 0xFF) != 0) {
			return 4;
		} else if ((byte) ((v >>> 16) & 0xFF) != 0) {
			return 3;
		} else if ((byte) ((v >>> 8) & 0xFF) != 0) {
			return 2;
		} else if ((byte) (v & 0xFF) != 0) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Writes the low size bytes big-endian into space the caller must already have reserved.
	 */
	private void writeCompressedInt(int v, int size) {
		if (size >= 4) {
			data[len++] = (byte)((v >>> 24) & 0xFF);
		}
		if (size >= 3) {
			data[len++] = (byte) ((v >>> 16) & 0xFF);
		}
		if (size >= 2) {
			data[len++] = (byte) ((v >>> 8) & 0xFF);
		}
		if (size >= 1) {
			data[len++] = (byte) (v & 0xFF);
		}
	}
	
	private void writeCompressedLong(long v, int size) {
		if (size >= 8) {
			data[len++] = (byte)((v >>> 56) & 0xFF);
		}
		if (size >= 7) {
			data[len++] = (byte)((v >>> 48) & 0xFF);
		}
		if (size >= 6) {
			data[len++] = (byte)((v >>> 40) & 0xFF);
		}
		if (size >= 5) {
			data[len++] = (byte)((v >>> 32) & 0xFF);
		}
		if (size >= 4) {
			data[len++] = (byte)((v >>> 24) & 0xFF);
		}
		if (size >= 3) {
			data[len++] = (byte) ((v >>> 16) & 0xFF);
		}
		if (size >= 2) {
			data[len++] = (byte) ((v >>> 8) & 0xFF);
		}
		if (size >= 1) {
			data[len++] = (byte) (v & 0xFF);
		}
		
	}
		
	public boolean startsWith(Cu other) {
		return startsWith(other, other.len);
	}

	/**
	 * Compares only the first checkLen bytes, so other must hold at least that many.
	 */
	public boolean startsWith(Cu other, int checkLen) {
		if (len < checkLen) {
			return false;
		}
		for (int n = 0; n < checkLen; n++) {
			if (data[n] != other.data[n]) {
				return false;
			}
		}
		return true;
	}
		
	/**
	 * Returns the live backing array, which may have spare bytes beyond length().
	 */
	public final byte[] getData() {
		return data;
	}

	/**
	 * Appends raw bytes with no tag, so the result parses only if buffer already holds tagged
	 * values.
	 */
	public Cu appendBytes(byte[] buffer, int offset, int bLen) {
		increaseLength(bLen);
		System.arraycopy(buffer, offset, data, len, bLen);
		len += bLen;
		return this;
	}

	/**
	 * Prints bytes unsigned (0-255), whereas asArrayString prints them signed.
	 */
	public String getArrayAsString() {
		StringBuffer b = new StringBuffer();
		b.append("[");
		for (int n = 0; n < len; n++) {
			if (n > 0) {
				b.append(" ");
			}
			b.append(Integer.toString(data[n] & 0xFF));
		}
		b.append("]");
		return b.toString();
	}
	
	private int readInt(int i) {
		byte b1 = data[i + 0];
		byte b2 = data[i + 1];
		byte b3 = data[i + 2];
		byte b4 = data[i + 3];
		return (b1 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 8 | (b4 & 0xFF) << 0;
	}

	/**
	 * Places len bytes at the low end and zero-fills the higher bytes, reversing
	 * writeCompressedInt.
	 */
	private int readCompressedInt(int i, int len) {
		byte b1 = len >= 4 ? data[i++] : 0;
		byte b2 = len >= 3 ? data[i++] : 0;
		byte b3 = len >= 2 ? data[i++] : 0;
		byte b4 = len >= 1 ? data[i++] : 0;
		return (b1 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 8 | (b4 & 0xFF) << 0;
	}

	private long readCompressedLong(int i, int len) {
		byte b1 = len >= 8 ? data[i++] : 0;
		byte b2 = len >= 7 ? data[i++] : 0;
		byte b3 = len >= 6 ? data[i++] : 0;
		byte b4 = len >= 5 ? data[i++] : 0;
		byte b5 = len >= 4 ? data[i++] : 0;
		byte b6 = len >= 3 ? data[i++] : 0;
		byte b7 = len >= 2 ? data[i++] : 0;
		byte b8 = len >= 1 ? data[i++] : 0;
		
		return ((long)(b1 & 0xFF) << 56) + ((long)(b2 & 0xFF) << 48) + ((long)(b3 & 0xFF) << 40) + ((long)(b4 & 0xFF) << 32) +
		((long)(b5 & 0xFF) << 24) + ((long)(b6 & 0xFF) << 16) + ((long)(b7 & 0xFF) << 8) + ((b8 & 0xFFL) << 0);
	}
	
	private long readLong(int i) {
		byte b1 = data[i + 0];
		byte b2 = data[i + 1];
		byte b3 = data[i + 2];
		byte b4 = data[i + 3];
		byte b5 = data[i + 4];
		byte b6 = data[i + 5];
		byte b7 = data[i + 6];
		byte b8 = data[i + 7];
		return ((long)(b1 & 0xFF) << 56) + ((long)(b2 & 0xFF) << 48) + ((long)(b3 & 0xFF) << 40) + ((long)(b4 & 0xFF) << 32) +
				((long)(b5 & 0xFF) << 24) + ((long)(b6 & 0xFF) << 16) + ((long)(b7 & 0xFF) << 8) + ((b8 & 0xFFL) << 0);
		
	}

	public String asArrayString() {
		byte[] d = new byte[len];
		System.arraycopy(data, 0, d, 0, len);
		return Arrays.toString(d);
	}
}
