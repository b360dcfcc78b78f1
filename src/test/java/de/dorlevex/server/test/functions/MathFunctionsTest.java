/*
 * Checks the numeric functions of the expression language and the Java type each result comes back
 * as: Long for integer results and Double for decimal ones. Each test passes an expression text
 * and the type it must evaluate to into the inherited testFunction, whose iterator is then read to
 * its end. Cases with NULL show which functions yield null and which yield nothing.
 */
package de.dorlevex.server.test.functions;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Expression;

import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Function tests.
 */
public class MathFunctionsTest extends BasicFunctionTestImpl {

	@Test
	public void testAbs() throws Exception {
		Iterator<?> i;
		
		i = testFunction("ABS( 1 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(1), i.next());
		assertFalse(i.hasNext());
	
		// A decimal argument keeps its type, so ABS(-100.0) gives Double 100.0.
		i = testFunction("ABS( -100.0 )", Expression.TYPE_DOUBLE);
		assertEquals(Double.valueOf(100.0), i.next());
		assertFalse(i.hasNext());

		i = testFunction("ABS( NULL )", Expression.TYPE_DOUBLE);
		assertNull(i.next());
		assertFalse(i.hasNext());
	}
	
	@Test
	public void testAvg() throws Exception {
		Iterator<?> i;
		
		// AVG returns a Double even for whole numbers; NULL arguments are left out, so AVG(1,
		// NULL) is 1.0 rather than 0.5, and AVG(NULL) yields no value at all.
		i = testFunction("AVG( 1 )", Expression.TYPE_DOUBLE);
		assertEquals(Double.valueOf(1.0), i.next());
		assertFalse(i.hasNext());
	
		i = testFunction("AVG( 1, 2, 3 )", Expression.TYPE_DOUBLE);
		assertEquals(Double.valueOf(2.0), i.next());
		assertFalse(i.hasNext());

		i = testFunction("AVG( 1, NULL )", Expression.TYPE_DOUBLE);
		assertEquals(Double.valueOf(1.0), i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("AVG( NULL )", Expression.TYPE_DOUBLE);
		assertFalse(i.hasNext());
	}

	@Test
	public void testRound() throws Exception {
		// Digits give a Double, so the result is no integer; without digits it is a whole Long.
		Iterator<?> i = testFunction("ROUND( 3.14159, 2 )", Expression.TYPE_DOUBLE);
		assertEquals(Double.valueOf(3.14), i.next());
		i = testFunction("ROUND( 2.5 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(3), i.next());
		// Demanding an integer from ROUND with digits must throw IOlapException; fail() catches
		// the case where a value comes back instead.
		try {
			testFunction("ROUND( 3.14159, 2 )", Expression.TYPE_INTEGER);
			fail();
		} catch (IOlapException e) {
			// expected: not an integer
		}
	}

	@Test
	public void testMod() throws Exception {
		// A divisor of 0 gives null.
		Iterator<?> i = testFunction("MOD( 7, 0 )", Expression.TYPE_DOUBLE);
		assertNull(i.next());
		assertFalse(i.hasNext());
	}

}
