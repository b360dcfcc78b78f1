package de.dorlevex.server.test.functions;

import de.dorlevex.server.model.Expression;

import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Function tests.
 */
public class OtherFunctionsTest extends BasicFunctionTestImpl {

	@Test
	public void testAdd() throws Exception {
		Iterator<?> i;
		
		i = testFunction("ADD( 1 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(1), i.next());
		assertFalse(i.hasNext());

		i = testFunction("ADD( 1, 1 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(2), i.next());
		assertFalse(i.hasNext());

		// With a NULL argument the sum comes back as a Double (1.0), not a Long, and is checked as
		// TYPE_NUMBER.
		i = testFunction("ADD( 1, NULL )", Expression.TYPE_NUMBER);
		assertEquals(Double.valueOf(1), i.next());
		assertFalse(i.hasNext());

		// String arguments are concatenated in argument order.
		i = testFunction("ADD( 'Hello', ' ', 'world' )", Expression.TYPE_STRING);
		assertEquals("Hello world", i.next());
		assertFalse(i.hasNext());
	}

	@Test
	public void testSwitch() throws Exception {
		// A last pattern without a result is ignored, so nothing matches.
		Iterator<?> i = testFunction("SWITCH( 2, 1, 'a', 2 )", Expression.TYPE_ANY);
		assertNull(i.next());
		assertFalse(i.hasNext());
	}

	@Test
	public void testTextCounts() throws Exception {
		Iterator<?> i;

		// Negative counts and positions are taken as 0.
		i = testFunction("LEFT( 'abc', -1 )", Expression.TYPE_STRING);
		assertEquals("", i.next());
		assertFalse(i.hasNext());

		i = testFunction("RIGHT( 'abc', -1 )", Expression.TYPE_STRING);
		assertEquals("", i.next());
		assertFalse(i.hasNext());

		i = testFunction("SUBSTR( 'abcdef', -2, 3 )", Expression.TYPE_STRING);
		assertEquals("abc", i.next());
		assertFalse(i.hasNext());

		// A shortened text ends with the suffix, "..." unless another is given.
		i = testFunction("LIMIT( 'abcdef', 3 ) | LIMIT( 'abcdef', 3, '~' ) | LIMIT( 'abc', 3 )", Expression.TYPE_STRING);
		assertEquals("abc...", i.next());
		assertEquals("abc~", i.next());
		assertEquals("abc", i.next());
		assertFalse(i.hasNext());
	}

	@Test
	public void testIsChildOf() throws Exception {
		// Every key is checked against the whole second list, not only the first one.
		Iterator<?> i = testFunction("ISCHILDOF( Product:1 | Product:2, Product:Desktop )", Expression.TYPE_BOOLEAN);
		assertEquals(Boolean.TRUE, i.next());
		assertEquals(Boolean.TRUE, i.next());
		assertFalse(i.hasNext());
	}

	@Test
	public void testRedToGreen() throws Exception {
		// A null value keeps its place as a null colour.
		Iterator<?> i = testFunction("REDTOGREEN( NULL | 4, 0, 4 )", Expression.TYPE_STRING);
		assertNull(i.next());
		assertEquals("#00FF00", i.next());
		assertFalse(i.hasNext());
	}

	@Test
	public void testDurationToString() throws Exception {
		// 3,000,000,000 ms do not fit in an int: 34 days and 17:20:00.
		Iterator<?> i = testFunction("DURATIONTOSTRING( 3000000000.0 )", Expression.TYPE_STRING);
		assertEquals("34-17:20:00", i.next());
		assertFalse(i.hasNext());
	}

}
