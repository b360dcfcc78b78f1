package de.dorlevex.xml.util;

import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * Reads and writes the JiBX-bound XML beans (binding files in src/main/jibx). Every class is looked
 * up in the binding it is bound by, so beans of several bindings can be used side by side.
 */
public class XMLHelper {

	private static final String ENCODING = "UTF-8";

	/**
	 * Reads a document whose root element is bound to the given class; the encoding comes from the
	 * XML declaration (UTF-8 without one).
	 */
	public static <T> T unmarshal(byte[] data, Class<T> type) throws JiBXException {
		IUnmarshallingContext context = getFactory(type).createUnmarshallingContext();
		return cast(context.unmarshalDocument(new ByteArrayInputStream(data), null), type);
	}

	public static <T> T unmarshal(String data, Class<T> type) throws JiBXException {
		return unmarshal(new StringReader(data), type);
	}

	public static <T> T unmarshal(Reader data, Class<T> type) throws JiBXException {
		IUnmarshallingContext context = getFactory(type).createUnmarshallingContext();
		return cast(context.unmarshalDocument(data), type);
	}

	/**
	 * Writes the object as a UTF-8 document with XML declaration. The stream is flushed but left
	 * open (JiBX would close it at the end of the document).
	 */
	public static void marshal(Object object, OutputStream out) throws JiBXException {
		IMarshallingContext context = getFactory(object.getClass()).createMarshallingContext();
		context.setIndent(2);
		context.marshalDocument(object, ENCODING, null, new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				flush();
			}
		});
	}

	/**
	 * The object's XML without declaration and without indentation. The same content always gives
	 * the same text, so the result can serve as a key.
	 */
	public static String marshalToString(Object object) throws JiBXException {
		IMarshallingContext context = getFactory(object.getClass()).createMarshallingContext();
		StringWriter writer = new StringWriter();
		context.setOutput(writer);
		context.marshalDocument(object);
		return writer.toString();
	}

	/**
	 * A deep copy, made by writing the object and reading it back.
	 */
	public static Object copyObject(Object object) throws JiBXException {
		if (object == null)
			return null;
		return unmarshal(marshalToString(object), object.getClass());
	}

	/**
	 * An id that depends only on the object's XML: the first 8 bytes of its MD5 digest as 16 hex
	 * digits (letters and digits only, so it may be appended to names).
	 */
	public static String createID(Object object) throws JiBXException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(marshalToString(object).getBytes(StandardCharsets.UTF_8));
			StringBuilder id = new StringBuilder();
			for (int n = 0; n < 8; n++) {
				id.append(Character.forDigit((digest[n] >> 4) & 0xF, 16)).append(Character.forDigit(digest[n] & 0xF, 16));
			}
			return id.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new JiBXException(e.getMessage(), e);
		}
	}

	/**
	 * The elements of a mixed content list that are instances of the given type, in list order.
	 */
	public static <T> List<T> filterContent(Collection<?> content, Class<T> type) {
		List<T> result = new ArrayList<T>();
		if (content != null) {
			for (Object element : content) {
				if (type.isInstance(element))
					result.add(type.cast(element));
			}
		}
		return result;
	}

	private static IBindingFactory getFactory(Class<?> type) throws JiBXException {
		return BindingDirectory.getFactory(type);
	}

	private static <T> T cast(Object object, Class<T> type) throws JiBXException {
		if (object != null && !type.isInstance(object))
			throw new JiBXException("Expected " + type.getName() + " but read " + object.getClass().getName());
		fillLists(object);
		return type.cast(object);
	}

	/**
	 * JiBX sets the list of an absent optional collection to null; the beans' callers iterate their
	 * lists without a check, so every such list of the read tree becomes an empty one.
	 */
	@SuppressWarnings("unchecked")
	private static void fillLists(Object object) throws JiBXException {
		if (object == null || !object.getClass().getName().startsWith("de.dorlevex.xml.data."))
			return;
		try {
			for (Class<?> c = object.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive())
						continue;
					field.setAccessible(true);
					Object value = field.get(object);
					if (value == null && field.getType().isAssignableFrom(ArrayList.class))
						field.set(object, new ArrayList<Object>());
					else if (value instanceof Collection)
						for (Object item : (Collection<Object>) value)
							fillLists(item);
					else
						fillLists(value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new JiBXException(e.getMessage(), e);
		}
	}
}
