package de.dorlevex.server.test.functions;

import de.dorlevex.server.model.Expression;

import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
	
}
