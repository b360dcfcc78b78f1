/*
 * Builds SOAP request envelopes from Java values by reflection, and parses SOAP responses read
 * from a Reader into strings, numbers, byte arrays or instances of a given class. A subclass
 * supplies the transport through send and getCookies. A caller builds an envelope with
 * buildEnvelope, passes it to send, and hands the returned Reader to the static parse method that
 * matches the expected result type. Every public parse method first calls readEnvelopeStart, which
 * moves into the SOAP body and turns a fault into a SOAPException; it then reads the response
 * element and closes the Reader in a finally block. Object parsing maps child element names to
 * public fields of the target class and recurses for array and nested-object fields, while
 * envelope building writes parameters and fields as xsi-typed elements.
 */
package de.dorlevex.soap.client.impl;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.soap.client.SOAPException;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A simple SOAP client.
 * <p>
 * The current implementation can only process basic SOAP types like String and all numeric data
 * types, including arrays and objects composed of those types.
 */
public abstract class BasicSOAPClientImpl {
	public static void setTimeout(long timeout) {
	}
	
	/**
	 * SOAP encoding style, namespaces and node names.
     */
	private static final String ENCODING_STYLE = "http://schemas.xmlsoap.org/soap/encoding/";
	/**
	 * The namespace constants are written into the Envelope start tag by addHeader. NODE_FAULT is
	 * compared with the literal prefixed element name, so fault detection depends on the server
	 * using the SOAP-ENV prefix.
	 */
	private static final String NAMESPACE_SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NAMESPACE_SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	private static final String NAMESPACE_XSD = "http://www.w3.org/2001/XMLSchema";
	private static final String NAMESPACE_XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String NODE_FAULT = "SOAP-ENV:Fault";

	
	/**
	 * Character encoding used to send and receive messages.
	 */
	protected  static final String CHARSET = "UTF-8";

	
	/**
	 * the URL of the SOAP server.
	 */
	private String url;
	
	/**
	 * the user name for authentication.
	 */
	private String user;
	
	/**
	 * the password for authentication.
	 */
	private String password;
	
	/**
	 * Constructs a new SOAPClientImpl instance with the given parameters.
	 *
	 * @param url the URL of the SOAP server.
	 * @param user the user name for authentication.
	 * @param password the password for authentication.
	 */
	public BasicSOAPClientImpl(String url, String user, String password) {
		// The values are stored as given without checks, and the getters return them unchanged,
		// null included.
		this.url = url;
		this.user = user;
		this.password = password;
	}
	
   public abstract Cookies getCookies(); 
	
	/**
	 * @return the user name for authentication.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @return the password for authentication.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the URL of the SOAP server.
	 */
	public String getURL() {
		return url;
	}
	
	/**
	 * Implemented by a subclass. The returned Reader is meant for one of the static parse methods,
	 * and each of those closes it.
	 */
	public abstract Reader send(String envelope, String action) throws SOAPException;
	
	/**
	 * The three nextTag calls step from the document start to Envelope, then to its first child,
	 * then to that child's first child. This expects Body to be the Envelope's first element, and
	 * it returns the parser on the start tag of the operation's response element. The prefixed
	 * attribute and element names used throughout are matched as literal strings.
	 */
	protected static XmlPullParser readEnvelopeStart(Reader in) throws SOAPException, XmlPullParserException, IOException {
		// Create a pull parser
		XmlPullParser parser = new MXParser();
		parser.setInput(in);
		
		// Proceed into the SOAP body
		parser.nextTag();
		parser.nextTag();
		parser.nextTag();
		
		// Search for error tag
		if (NODE_FAULT.equals(parser.getName())) {
			// Once a faultstring start tag has been seen, the next TEXT event becomes the
			// SOAPException message. Earlier whitespace or other text inside the fault is ignored.
			boolean isFaultString = false;
			loop: while (true) {
				switch (parser.next()) {
				case XmlPullParser.START_TAG:
					if ("faultstring".equals(parser.getName())) {
						isFaultString = true;
					}
					break;
				case XmlPullParser.TEXT:
					if (isFaultString) {
						throw new SOAPException(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				// If the document ends without any faultstring text, the IOException below is
				// raised, and the public parse methods wrap it in a SOAPException.
				case XmlPullParser.END_DOCUMENT:
					break loop;
				}
			}
			
			throw new IOException("Unexpected end of error message");
		} else {
			return parser;
		}		
	}

	/**
	 * Parses a &quot;string array&quot; response.
	 * @param in
	 * @return
	 * @throws SOAPException
	 */
	public static String [] parseStringArray(Reader in) throws SOAPException {
		try {
			XmlPullParser parser = readEnvelopeStart(in);
			// Moves from the operation element onto its first child, the return element, whose
			// children are the string items.
			parser.nextTag(); // <response type=\"ns1:ArrayOf_status\">
			return parseStringArray(parser);			
		} catch (SOAPException e) {
			// A SOAPException from a fault is rethrown as is, so its message survives; anything
			// else, parse errors included, is wrapped. Errors from closing the Reader are ignored.
			throw e;
		} catch (Throwable t) {
			throw new SOAPException(t.getMessage(), t);
		} finally {
			try { in.close(); } catch (IOException e) { }			
		}
	}
	
	/**
	 * Reads from the current position until the first end tag not named s, which is usually the
	 * end of the enclosing element. A TEXT event after a start tag marked xsi:nil='1' adds null.
	 * Otherwise the first TEXT event inside an s element adds its text and clears isName, so later
	 * text is skipped. For example, <response><s>a</s><s>b</s></response> gives events START s,
	 * TEXT a, END s, START s, TEXT b, END s, END response, and so returns {"a", "b"}.
	 */
	private static String [] parseStringArray(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<String> result = new ArrayList<String>();
		boolean isName = false;
		boolean isNil = false;
		boolean stop = false;
		while (true) {
			if (stop) {
				String [] r = new String [result.size()];
				for (int n = 0; n < r.length; n++) {
					r[n] = result.get(n);
				}
				return r;
			}

			switch (parser.next()) {
			case XmlPullParser.START_TAG:
				// The nil flag is recomputed on every start tag, so it applies only until the next
				// element begins.
				isName = parser.getName().equals("s");
				String nilValue = parser.getAttributeValue(null, "xsi:nil");
				isNil = "1".equals(nilValue);
				break;
			case XmlPullParser.END_TAG:
				if (!parser.getName().equals("s")) {
					stop = true;
				}
				break;
			case XmlPullParser.TEXT:
				if (isNil) {
					result.add(null);
				} else if (isName) {
					String value = parser.getText();
					// A lone line break is treated as an empty value
					if ("\n".equals(value)) {
						value = "";
					}
					result.add(value);
					isName = false;
				}
				break;
			}
		}
	}

	/**
	 * Parses a &quot;simple object&quot; response.
	 * @param c
	 * @param in
	 * @return
	 * @throws SOAPException
	 */
	public static Object parseObject(Class<?> c, Reader in) throws SOAPException {
		// Runs the array parser in single-object mode. An instance of c is created up front and
		// filled from the return element's children, and element 0 of the resulting array is
		// returned.
		try {
			XmlPullParser parser = readEnvelopeStart(in);
		   parser.nextTag(); // <response type=\"ns1:ArrayOf_status\">
			Object result = parseObjectArray(c, parser, true);
			if (Array.getLength(result) == 0) {
				return null;
			} else {
				return Array.get(result, 0);
			}
		} catch (SOAPException e) {
			throw e;
		} catch (Throwable t) {
			throw new SOAPException(t.getMessage(), t);
		} finally {
			try { in.close(); } catch (IOException e) { }			
		}
	}

	/**
	 * Parses a &quot;simple object array&quot; response.
	 * @param c
	 * @param in
	 * @return
	 * @throws SOAPException
	 */
	public static Object parseObjectArray(Class<?> c, Reader in) throws SOAPException {
		try {
			XmlPullParser parser = readEnvelopeStart(in);
            parser.nextTag(); // <response type=\"ns1:ArrayOf_status\">
			return parseObjectArray(c, parser, false);
		} catch (SOAPException e) {
			throw e;
		} catch (Throwable t) {
			throw new SOAPException(t.getMessage(), t);
		} finally {
			try { in.close(); } catch (IOException e) { }			
		}
	}
	
	/**
	 * Walks events until an end tag matches neither the last start tag nor "o", then returns an
	 * array of component type c. With expectsSingleObject the one pre-made instance receives the
	 * fields. Otherwise each "o" element starts a new instance and each "n" element adds a null
	 * entry.
	 */
	private static Object parseObjectArray(Class<?> c, XmlPullParser parser, boolean expectsSingleObject) throws SOAPException {
		try {
			String startTag = null;

			String name = null;
			Object o = null;
			List<Object> result = new ArrayList<Object>();
			if (expectsSingleObject) {
				// newInstance needs an accessible no-argument constructor; if it fails, the error
				// is wrapped in a SOAPException by the outer catch.
				o = c.newInstance();
				result.add(o);
			}
			boolean stop = false;
			boolean isNil = false;
			while (true) {
				if (stop) {
					Object r = Array.newInstance(c, result.size());
					for (int n = 0; n < result.size(); n++) {
						Array.set(r, n, result.get(n));
					}
					return r;
				}
	
				switch (parser.next()) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					startTag = name;
					// An "n" element means a null array entry. Setting o to null also makes the
					// field-setting branch skip any text until the next "o".
					if (name.equals("n")) {
						o = null;
						result.add(null);
					} else {
						String nilValue = parser.getAttributeValue(null, "xsi:nil");
						isNil = "1".equals(nilValue);
						if (name.equals("o")) {
						   // name is cleared so that text directly inside the "o" element, such as
						   // indentation, is not looked up as a field.
						   o = c.newInstance();
						   result.add(o);
						   name = null;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// For example, with c having a public int id,
					// <return><o><id>7</id></o><n/></return> gives end tags id (matches startTag),
					// o, and n (matches startTag), which all continue. The end tag of return then
					// stops parsing, and the result is {object with id 7, null}.
					stop = ! ((parser.getName().equals(startTag)) || parser.getName().equals("o"));
					name = null;
					break;
				case XmlPullParser.TEXT:
	               // A field is set only from the first TEXT event after its start tag, and only
	               // when that element is not nil and an instance is current.
	               if (!isNil && o != null && name != null) {
					try  
					{
	                        // The element name is looked up as a public field of c. Unknown names
	                        // return null, and their text is skipped.
	                        Field f = getField(c, name);
	                        if (f != null) {
	                           int modifiers = f.getModifiers();
	                           if (!Modifier.isStatic(modifiers)) {
                                 // For array fields, the nested parser continues from this TEXT
                                 // event, so the field element needs text before its first child,
                                 // such as indentation. The nested call consumes events up to and
                                 // including the field's end tag.
                                 if (f.getType().isArray()) {
                                    if (f.getType().getComponentType().equals(String.class)) {
                                       String [] value = parseStringArray(parser);
                                       f.set(o, value);
                                    } else {
                                       // Non-string arrays recurse in multi-object mode, so the
                                       // items must be "o" or "n" elements.
                                       Object value = parseObjectArray(f.getType().getComponentType(), parser, false);
                                       f.set(o, value);
                                    }
                                 } else if (f.getType().equals(String.class)) {
				                        String value = parser.getText();
		                              f.set(o, value);
                                 } else if (f.getType().equals(Integer.class) || f.getType().equals(Integer.TYPE)) {
	                                 f.set(o, Integer.valueOf(Integer.parseInt(parser.getText())));
                                 } else if (f.getType().equals(Long.class) || f.getType().equals(Long.TYPE)) {
                                 	f.set(o, Long.valueOf(Long.parseLong(parser.getText())));
                                 } else if (f.getType().equals(Short.class) || f.getType().equals(Short.TYPE)) {
                                    f.set(o, Short.valueOf(Short.parseShort(parser.getText())));
                                 } else if (f.getType().equals(Byte.class) || f.getType().equals(Byte.TYPE)) {
                                    f.set(o, Byte.valueOf(Byte.parseByte(parser.getText())));
                                 } else if (f.getType().equals(Float.class) || f.getType().equals(Float.TYPE)) {
                                    f.set(o, Float.valueOf(Float.parseFloat(parser.getText())));
                                 } else if (f.getType().equals(Double.class) || f.getType().equals(Double.TYPE)) {
                                    f.set(o, Double.valueOf(Double.parseDouble(parser.getText())));
                                 } else if (f.getType().equals(Boolean.class) || f.getType().equals(Boolean.TYPE)) {
                                    // Only the exact strings "1" and "true" give true. Unlike
                                    // parseBoolean, "TRUE" gives false here.
                                    f.set(o, Boolean.valueOf("1".equals(parser.getText()) || "true".equals(parser.getText())));
                                 } else {
				                        // Any other field type is read as a single nested object,
				                        // starting from this TEXT event. Its first element is
				                        // stored, and its sub-elements must be public fields of
				                        // that type.
				                        Object value = parseObjectArray(f.getType(), parser, true);
				                        f.set(o, Array.get(value, 0));
                                 }
	                           }
	                        }
	            } catch (Throwable e) {
	               e.printStackTrace();
	            } finally {
	               // Clearing name here means later text in the same element, or between elements,
	               // is never assigned.
	               name = null;	            	
	            }
	               }
					break;
				}
			}
		} catch (Throwable e) {
			// Any failure at this level, including a SOAPException from a nested call, is printed
			// and then wrapped in a new SOAPException.
			e.printStackTrace();
			throw new SOAPException(e.getMessage(), e);
		}
		
		
	}

	private static Field getField(Class<?> c, String name) {
		try {
			// Class.getField finds public fields only, inherited ones included. A missing field
			// yields null instead of an exception.
			return c.getField(name);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Parses a &quot;string&quot; response.
	 * @param in
	 * @return
	 * @throws SOAPException
	 */
	public static String parseString(Reader in) throws SOAPException {
		try {
			XmlPullParser parser = readEnvelopeStart(in);
			// If the return element carries xsi:nil as "1" or "true", the result is null. If the
			// element is empty, the next event is its end tag and the result is "". Otherwise the
			// result is the first text chunk.
			parser.nextTag(); // <response type=\"xsd:string\">
			String isNil = parser.getAttributeValue(null, "xsi:nil");
			if ("1".equals(isNil) || "true".equals(isNil)) {
				return null;
			} else {
				int type = parser.next();
				if (type == XmlPullParser.END_TAG) {
					return "";
				} else {
					return parser.getText();
				}
			}
		} catch (SOAPException e) {
			throw e;
		} catch (Throwable t) {
			throw new SOAPException(t.getMessage(), t);
		} finally {
			try { in.close(); } catch (IOException e) { }			
		}
	}
	
	/**
	 * Parses an &quot;error&quot; response.
	 * @param in
	 * @throws SOAPException
	 */
	public static void parseError(Reader in) throws SOAPException {
		try {
			// Used only for its side effect: a fault body raises a SOAPException, and a non-fault
			// body returns normally.
			readEnvelopeStart(in);
		} catch (SOAPException e) {
			throw e;
		} catch (Throwable t) {
			throw new SOAPException(t.getMessage(), t);
		} finally {
			try { in.close(); } catch (IOException e) { }			
		}
	}
	
	/**
	 * Parses a &quot;long&quot; response.
	 * @param in
	 * @return
	 * @throws SOAPException
	 */
	public static long parseLong(Reader in) throws SOAPException {
		try {
			XmlPullParser parser = readEnvelopeStart(in);
			parser.nextTag(); // <response type=\"ns1:long\"
			// The event after the return element's start tag must be its digits. Surrounding
			// whitespace is not trimmed, so Long.parseLong throws on it, and the
			// NumberFormatException is wrapped in a SOAPException.
			parser.next();
			String result = parser.getText();
			return Long.parseLong(result);
		} catch (SOAPException e) {
			throw e;
		} catch (Throwable t) {
			throw new SOAPException(t.getMessage(), t);
		} finally {
			try { in.close(); } catch (IOException e) { }			
		}
	}
	
	/**
	 * Parses an &quot;integer&quot; response.
	 * @param in
	 * @return
	 * @throws SOAPException
	 */
	public static int parseInt(Reader in) throws SOAPException {
		try {
			XmlPullParser parser = readEnvelopeStart(in);
			parser.nextTag(); // <response type=\"ns1:int\"
			parser.next();
			String result = parser.getText();
			// Same rule as parseLong. A value outside the int range, such as 3000000000, throws
			// NumberFormatException, which becomes a SOAPException.
			return Integer.parseInt(result);
		} catch (SOAPException e) {
			throw e;
		} catch (Throwable t) {
			throw new SOAPException(t.getMessage(), t);
		} finally {
			try { in.close(); } catch (IOException e) { }			
		}
	}
	
	/**
	 * Parses an &quot;short&quot; response.
	 * @param in
	 * @return
	 * @throws SOAPException
	 */
	public static short parseShort(Reader in) throws SOAPException {
		try {
			XmlPullParser parser = readEnvelopeStart(in);
			parser.nextTag(); // <response type=\"ns1:short\"
			parser.next();
			String result = parser.getText();
			// Values outside -32768 to 32767 fail in Short.parseShort and surface as a
			// SOAPException.
			return Short.parseShort(result);
		} catch (SOAPException e) {
			throw e;
		} catch (Throwable t) {
			throw new SOAPException(t.getMessage(), t);
		} finally {
			try { in.close(); } catch (IOException e) { }			
		}
	}
	
	/**
	 * Parses a &quot;boolean&quot; response.
	 * @param in
	 * @return
	 * @throws SOAPException
	 */
	public static boolean parseBoolean(Reader in) throws SOAPException {
		try {
			XmlPullParser parser = readEnvelopeStart(in);
			parser.nextTag(); // <response type=\"ns1:boolean\"
			parser.next();
			String result = parser.getText();
			// "true" in any case or "1" gives true. Every other text, including "0" and "yes",
			// gives false.
			return result.equalsIgnoreCase("true") || result.equals("1");
		} catch (SOAPException e) {
			throw e;
		} catch (Throwable t) {
			throw new SOAPException(t.getMessage(), t);
		} finally {
			try { in.close(); } catch (IOException e) { }			
		}
	}
	
	/**
	 * Parses a &quot;byte array&quot; response.
	 * @param in
	 * @return
	 * @throws SOAPException
	 */
	public static byte[] parseByteArray(Reader in) throws SOAPException {
		try {
			XmlPullParser parser = readEnvelopeStart(in);
			parser.nextTag(); // <response type=\"ns1:base64Binary\"
			// Here only xsi:nil='1' counts as null, whereas parseString also accepts "true".
			boolean isNull = "1".equals(parser.getAttributeValue(null, "xsi:nil"));
			if (isNull) {
				return null;
			} else {
				parser.next();
				String result = parser.getText();
				// The text of the return element is decoded as Base64 into the returned bytes.
				return Base64.decode(result);
			}
		} catch (SOAPException e) {
			throw e;
		} catch (Throwable t) {
			throw new SOAPException(t.getMessage(), t);
		} finally {
			try { in.close(); } catch (IOException e) { }			
		}
	}
	
	/**
	 * Builds a SOAP message envelope.
	 * @param name
	 * @param parameters
	 * @param classes
	 * @return
	 * @throws SOAPException
	 */
	public String buildEnvelope(String name, Object[] parameters, Class<?> [] classes) throws SOAPException {
		// Builds the envelope in order: header, then one child per parameter, then footer.
		// Parameter n+1 is named p(n+1) and encoded by classes[n], so classes needs at least as
		// many entries as parameters. For example, name "op" with {"x", 5} and {String.class,
		// Integer.class} gives <op> containing <p1 xsi:type='xsd:string'>x</p1> and <p2
		// xsi:type='xsd:int'>5</p2>.
		StringBuffer buffer = new StringBuffer();
		addHeader(name, buffer);
		if (parameters != null) {
			for (int n = 0; n < parameters.length; n++) {
				// The declared class, not the runtime class, chooses the encoding, so a null value
				// still gets a typed nil element.
				addParameter(buffer, "p" + (n + 1), classes[n], parameters[n]);
			}
		}
		addFooter(name, buffer);
		return buffer.toString();
	}

	private void addHeader(String name, StringBuffer buffer) {
		buffer.append("<?xml version=\"1.0\" encoding=\"iso8859-1\"?>\n");
		buffer.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + NAMESPACE_SOAP_ENV + "\" xmlns:SOAP-ENC=\"" + NAMESPACE_SOAP_ENC + "\" SOAP-ENV:encodingStyle=\"" + ENCODING_STYLE + "\" xmlns:xsd=\"" + NAMESPACE_XSD + "\" xmlns:xsi=\"" + NAMESPACE_XSI + "\">\n");
		buffer.append("<SOAP-ENV:Body>\n");
		// The operation element opened here is closed by addFooter with the same name, so both
		// calls must receive the same value, as buildEnvelope ensures.
		buffer.append("<" + name + ">\n");
	}

	private void addFooter(String name, StringBuffer buffer) {
		buffer.append("</" + name + ">\n");
		buffer.append("</SOAP-ENV:Body>\n");
		buffer.append("</SOAP-ENV:Envelope>\n");
	}

	/**
	 * The order of the checks matters. byte[] and String[] are tested before the general isArray
	 * branch so they get Base64 and string-array encoding. Any other non-array class is written as
	 * a struct of its declared fields.
	 */
	private void addParameter(StringBuffer buffer, String name, Class<?> c, Object o) throws SOAPException {
		/*
		 * Java Type      <-> SOAP Type
		 * -----------------------------
		 * Byte			<-> xsd:byte
		 * Short			<-> xsd:short
		 * Integer			<-> xsd:int
		 * Long			<-> xsd:long
		 * Boolean		<-> xsd:boolean
		 * byte[]			<-> base64Binary
		 * String			<-> xsd:string
		 * String[]		<-> xsd:string []
		 * Object[]		<-> Object []
		 */
		if (c.equals(String.class)) {
			addStringParameter(buffer, name, (String) o);
		} else if (c.equals(Byte.class)) {
			addByteParameter(buffer, name, (Byte) o);
		} else if (c.equals(Short.class)) {
			addShortParameter(buffer, name, (Short) o);
		} else if (c.equals(Integer.class)) {
			addIntegerParameter(buffer, name, (Integer) o);
		} else if (c.equals(Long.class)) {
			addLongParameter(buffer, name, (Long) o);
		} else if (c.equals(Boolean.class)) {
			addBooleanParameter(buffer, name, (Boolean) o);
		} else if (c.equals(byte[].class)) {
			addByteArrayParameter(buffer, name, (byte []) o);
		}else if (c.equals(String[].class)) {
			addStringArrayParameter(buffer, name, (String[]) o);
		} else if (c.isArray()) {
			try {
            addObjectArrayParameter(buffer, name, (Object []) o);
			} catch (IllegalAccessException e) {
				throw new SOAPException(e.getMessage(), e);
			}
		} else {
         addObjectParameter(buffer, name, c, o);			
		}
	}

	private void addStringParameter(StringBuffer buffer, String name, String value) {
		if (value != null) {
			// Only string values pass through encode. Numeric and boolean values are written with
			// their toString form.
			buffer.append("<" + name + " xsi:type='xsd:string'>" + encode(value) + "</" + name + ">\n");
		} else {
			buffer.append("<" + name + " xsi:type='xsd:string' xsi:nil='1'/>\n");
		}
	}
	
	private void addByteParameter(StringBuffer buffer, String name, Byte value) {
		if (value != null) {
			buffer.append("<" + name + " xsi:type='xsd:byte'>" + value + "</" + name + ">\n");
		} else {
			buffer.append("<" + name + " xsi:type='xsd:byte' xsi:nil='1'/>\n");
		}		
	}
	
	private void addShortParameter(StringBuffer buffer, String name, Short value) {
		if (value != null) {
			buffer.append("<" + name + " xsi:type='xsd:short'>" + value + "</" + name + ">\n");
		} else {
			buffer.append("<" + name + " xsi:type='xsd:short' xsi:nil='1'/>\n");
		}		
	}
	
	private void addIntegerParameter(StringBuffer buffer, String name, Integer value) {
		if (value != null) {
			buffer.append("<" + name + " xsi:type='xsd:int'>" + value + "</" + name + ">\n");
		} else {
			buffer.append("<" + name + " xsi:type='xsd:int' xsi:nil='1'/>\n");
		}		
	}
	
	private void addLongParameter(StringBuffer buffer, String name, Long value) {
		if (value != null) {
			buffer.append("<" + name + " xsi:type='xsd:long'>" + value + "</" + name + ">\n");
		} else {
			buffer.append("<" + name + " xsi:type='xsd:long' xsi:nil='1'/>\n");
		}		
	}
	
	private void addBooleanParameter(StringBuffer buffer, String name, Boolean value) {
		if (value != null) {
			buffer.append("<" + name + " xsi:type='xsd:boolean'>" + value + "</" + name + ">\n");
		} else {
			buffer.append("<" + name + " xsi:type='xsd:boolean' xsi:nil='1'/>\n");
		}		
	}
	
   /**
    * Writes each non-static field that c itself declares, inherited fields excluded, under the
    * field's name. The field's runtime class picks the encoding, so an int field is boxed and goes
    * down the Integer path. Null fields are left out rather than sent as nil. A non-public field
    * makes Field.get throw IllegalAccessException, which is wrapped in a SOAPException.
    */
   private void addObjectParameter(StringBuffer buffer, String name, Class<?> c, Object o) throws SOAPException {
		try {
			if (o != null) {
				buffer.append("<" + name + ">");
				Field [] fields = c.getDeclaredFields();
				for (int fn = 0; fn < fields.length; fn++) {
				   int modifiers = fields[fn].getModifiers();
				   if (!Modifier.isStatic(modifiers)) {
				   	Object field = fields[fn].get(o);
				   	if (field != null) {
				   		Class<?> fc = field.getClass();
				   		addParameter(buffer, fields[fn].getName(), fc, field);
				   	}
				   }
				}
				buffer.append("</" + name + ">");			
			} else {
				buffer.append("<" + name + " xsi:nil='1'/>");
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new SOAPException(e.getMessage(), e);
		}
	}
	
	private void addStringArrayParameter(StringBuffer buffer, String name, String [] sa) throws SOAPException {
		if (sa != null) {
			// The array type records the element count, for example xsd:string[3]. Each item
			// becomes an "o" element through addStringParameter, so null items are sent as nil.
			buffer.append("<" + name + " xsi:type='ns1:Array' xmlns:ns1='http://schemas.xmlsoap.org/soap/encoding/' SOAP-ENC:arrayType='xsd:string[" + sa.length + "]'>");
			for (int on = 0; on < sa.length; on++) {
				addStringParameter(buffer, "o", sa[on]);
			}
			buffer.append("</" + name + ">");			
		} else {
			buffer.append("<" + name + " xsi:nil='1'/>");
		}
	}
	
	private void addObjectArrayParameter(StringBuffer buffer, String name, Object [] oa) throws SOAPException, IllegalArgumentException, IllegalAccessException {
		if (oa != null) {
			// The component type comes from the array object itself. It names the arrayType, for
			// example n1:com.example.Item[2], and it encodes every element. As a result, fields
			// declared only in a subclass of an element are not written.
			Class<?> ac = oa.getClass().getComponentType();
			String className = ac.getName();
			buffer.append("<" + name + " xsi:type='ns1:Array' xmlns:ns1='http://schemas.xmlsoap.org/soap/encoding/' xmlns:n1='urn:soaprmi-v11:temp-java-xml-type' SOAP-ENC:arrayType='n1:" + className + "[" + oa.length + "]'>");
			for (int on = 0; on < oa.length; on++) {
	         // Each element goes through the struct encoder as an "o" element, and null elements
	         // become <o xsi:nil='1'/>.
	         addObjectParameter(buffer, "o", ac, oa[on]);
			}
			buffer.append("</" + name + ">");			
		} else {
			buffer.append("<" + name + " xsi:nil='1'/>");
		}
	}
	
	private void addByteArrayParameter(StringBuffer buffer, String name, byte [] value) {
		// Base64 encode bytes into string
		String encodedValue = Base64.encodeBytes(value);
		// The ns1 prefix is bound to the XML Schema namespace on this element, so the type
		// resolves to the schema's base64Binary.
		buffer.append("<" + name + " xsi:type='ns1:base64Binary' xmlns:ns1='http://www.w3.org/2001/XMLSchema'>" + encodedValue + "</" + name + ">\n");
	}
	
	/**
	 * Escapes the five XML special characters so the value is safe inside element text or
	 * attributes, e.g. a<b'c becomes a&lt;b&apos;c.
	 */
	private static String encode(String value) {
		StringBuffer buffer = new StringBuffer();
		for (int n = 0; n < value.length(); n++) {
			char c = value.charAt(n);
			switch (c) {
			case '&':
				buffer.append("&amp;");
				break;
			case '<':
				buffer.append("&lt;");
				break;
			case '>':
				buffer.append("&gt;");
				break;
			case '\"':
				buffer.append("&quot;");
				break;
			case '\'':
				buffer.append("&apos;");
				break;
			default:
				buffer.append(c);
				break;
			}
		}
		return buffer.toString();
	}

	protected String correctCharset(String charset) {
		// Returns the argument unchanged; subclasses can override it to map charset names.
		return charset;
	}
}
