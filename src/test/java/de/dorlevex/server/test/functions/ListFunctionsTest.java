/*
 * Checks the list functions of the expression language, where '|' builds a list and integer
 * literals come back as Long values. Each test passes an expression text and its expected type to
 * the inherited testFunction and reads the returned iterator to its end. Most cases pin down how
 * NULL and EMPTY() differ: as COUNT shows, NULL is a list holding one null element, while EMPTY()
 * is a list with no elements. So a function whose result keeps the null yields one null value, and
 * one whose result drops it yields nothing.
 */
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
public class ListFunctionsTest extends BasicFunctionTestImpl {

	@Test
	public void testContains() throws Exception {
		Iterator<?> i;
		
		// CONTAINS is TRUE only when every value of the second list is in the first: 1 | 5 passes,
		// while 1 | 6 fails on 6.
		i = testFunction("CONTAINS( 1 | 5 | 10, 5 )", Expression.TYPE_BOOLEAN);
		assertEquals(Boolean.TRUE, i.next());
		assertFalse(i.hasNext());

		i = testFunction("CONTAINS( 1 | 5 | 10, 1 | 5 )", Expression.TYPE_BOOLEAN);
		assertEquals(Boolean.TRUE, i.next());
		assertFalse(i.hasNext());

		i = testFunction("CONTAINS( 1 | 5 | 10, 6 )", Expression.TYPE_BOOLEAN);
		assertEquals(Boolean.FALSE, i.next());
		assertFalse(i.hasNext());

		i = testFunction("CONTAINS( 1 | 5 | 10, 1 | 6 )", Expression.TYPE_BOOLEAN);
		assertEquals(Boolean.FALSE, i.next());
		assertFalse(i.hasNext());

		// NULL is a list holding null, which 1 | 5 | 10 lacks, so the result is FALSE; NULL
		// against NULL does match, giving TRUE.
		i = testFunction("CONTAINS( 1 | 5 | 10, NULL )", Expression.TYPE_BOOLEAN);
		assertEquals(Boolean.FALSE, i.next());
		assertFalse(i.hasNext());

		i = testFunction("CONTAINS( NULL, NULL )", Expression.TYPE_BOOLEAN);
		assertEquals(Boolean.TRUE, i.next());
		assertFalse(i.hasNext());
	}

	@Test
	public void testIn() throws Exception {
		Iterator<?> i;
	
		// IN is CONTAINS with its arguments swapped, and it also has an infix form.
		i = testFunction("IN( 5, 1 | 5 | 10 )", Expression.TYPE_BOOLEAN);
		assertEquals(Boolean.TRUE, i.next());
		assertFalse(i.hasNext());

		i = testFunction("5 IN ( 1 | 5 | 10 )", Expression.TYPE_BOOLEAN);
		assertEquals(Boolean.TRUE, i.next());
		assertFalse(i.hasNext());

		i = testFunction("IN( 1 | 5, 1 | 5 | 10 )", Expression.TYPE_BOOLEAN);
		assertEquals(Boolean.TRUE, i.next());
		assertFalse(i.hasNext());

		i = testFunction("IN( 6, 1 | 5 | 10 )", Expression.TYPE_BOOLEAN);
		assertEquals(Boolean.FALSE, i.next());
		assertFalse(i.hasNext());

		i = testFunction("IN( NULL, 1 | 5 | 10 )", Expression.TYPE_BOOLEAN);
		assertEquals(Boolean.FALSE, i.next());
		assertFalse(i.hasNext());

		i = testFunction("IN( NULL, NULL )", Expression.TYPE_BOOLEAN);
		assertEquals(Boolean.TRUE, i.next());
		assertFalse(i.hasNext());
	}

	@Test
	public void testIntersect() throws Exception {
		Iterator<?> i;
		
		// INTERSECT keeps the values found in both lists, in the first list's order: 5 and 10.
		i = testFunction("INTERSECT( 1 | 5 | 10, 5 | 10 | 20 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(5), i.next());
		assertEquals(Long.valueOf(10), i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("INTERSECT( 1 | 5, 10 | 20 )", Expression.TYPE_INTEGER);
		assertFalse(i.hasNext());
		
		// NULL against 10 | 20 shares nothing and yields no values, while NULL against NULL shares
		// its null element and yields one null.
		i = testFunction("INTERSECT( NULL, 10 | 20 )", Expression.TYPE_INTEGER);
		assertFalse(i.hasNext());
		
		i = testFunction("INTERSECT( NULL, NULL )", Expression.TYPE_INTEGER);
		assertNull(i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("INTERSECT( EMPTY(), EMPTY() )", Expression.TYPE_INTEGER);
		assertFalse(i.hasNext());
	}
	
	@Test
	public void testWithout() throws Exception {
		Iterator<?> i;
	
		// WITHOUT drops from the first list every value found in the second and keeps the rest in
		// their order.
		i = testFunction("WITHOUT( 1 | 5 | 10, 5 | 10 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(1), i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("WITHOUT( 1 | 5 | 10, EMPTY() )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(1), i.next());
		assertEquals(Long.valueOf(5), i.next());
		assertEquals(Long.valueOf(10), i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("WITHOUT( 1 | 5 | 10,  1 | 5 | 10 )", Expression.TYPE_INTEGER);
		assertFalse(i.hasNext());

		// NULL as the second list removes nothing, since no number equals null; NULL as the first
		// list keeps its one null element.
		i = testFunction("WITHOUT( 1 | 5 | 10, NULL )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(1), i.next());
		assertEquals(Long.valueOf(5), i.next());
		assertEquals(Long.valueOf(10), i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("WITHOUT( EMPTY(), 1 | 5 | 10 )", Expression.TYPE_INTEGER);
		assertFalse(i.hasNext());
		
		i = testFunction("WITHOUT( NULL, 1 | 5 | 10 )", Expression.TYPE_INTEGER);
		assertNull(i.next());
		assertFalse(i.hasNext());
	}

	@Test
	public void testDistinct() throws Exception {
		Iterator<?> i;
	
		// DISTINCT keeps only the first occurrence of each value: 1, 1, 5, 10, 5, 2 becomes 1, 5,
		// 10, 2.
		i = testFunction("DISTINCT( 1 | 1 | 5 | 10 | 5 | 2 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(1), i.next());
		assertEquals(Long.valueOf(5), i.next());
		assertEquals(Long.valueOf(10), i.next());
		assertEquals(Long.valueOf(2), i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("DISTINCT( NULL )", Expression.TYPE_INTEGER);
		assertNull(i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("DISTINCT( EMPTY() )", Expression.TYPE_INTEGER);
		assertFalse(i.hasNext());
	}

	@Test
	public void testJoin() throws Exception {
		Iterator<?> i;
		
		// JOIN concatenates its arguments as given, keeping duplicates and the null; with no
		// arguments the list is empty.
		i = testFunction("JOIN( 1, 5, 1, 10, NULL, 2)", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(1), i.next());
		assertEquals(Long.valueOf(5), i.next());
		assertEquals(Long.valueOf(1), i.next());
		assertEquals(Long.valueOf(10), i.next());
		assertNull(i.next());
		assertEquals(Long.valueOf(2), i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("JOIN()", Expression.TYPE_ANY);
		assertFalse(i.hasNext());
	}
	
	@Test
	public void testFirst() throws Exception {
		Iterator<?> i;
		
		// FIRST returns the first n values, with n taken as 1 when left out; a count of 0, NULL or
		// EMPTY() yields nothing.
		i = testFunction("FIRST( 1 | 5 | 10, 0 )", Expression.TYPE_INTEGER);
		assertFalse(i.hasNext());
	
		i = testFunction("FIRST( 1 | 5 | 10, 1 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(1), i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("FIRST( 1 | 5 | 10 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(1), i.next());
		assertFalse(i.hasNext());

		i = testFunction("FIRST( 1 | 5 | 10, 2 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(1), i.next());
		assertEquals(Long.valueOf(5), i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("FIRST( 1 | 5 | 10, NULL )", Expression.TYPE_INTEGER);
		assertFalse(i.hasNext());

		i = testFunction("FIRST( 1 | 5 | 10, EMPTY() )", Expression.TYPE_INTEGER);
		assertFalse(i.hasNext());

		// FIRST(NULL) returns the list's single null element.
		i = testFunction("FIRST( NULL )", Expression.TYPE_INTEGER);
		assertNull(i.next());
		assertFalse(i.hasNext());
	}
	
	@Test
	public void testLast() throws Exception {
		Iterator<?> i;
		
		// LAST mirrors FIRST from the end but keeps the original order, so a count of 2 gives 5
		// then 10, not 10 then 5.
		i = testFunction("LAST( 1 | 5 | 10, 0 )", Expression.TYPE_INTEGER);
		assertFalse(i.hasNext());

		i = testFunction("LAST( 1 | 5 | 10, 1 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(10), i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("LAST( 1 | 5 | 10 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(10), i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("LAST( 1 | 5 | 10, 2 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(5), i.next());
		assertEquals(Long.valueOf(10), i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("LAST( 1 | 5 | 10, NULL )", Expression.TYPE_INTEGER);
		assertFalse(i.hasNext());
		
		i = testFunction("LAST( 1 | 5 | 10, EMPTY() )", Expression.TYPE_INTEGER);
		assertFalse(i.hasNext());

		i = testFunction("LAST( NULL )", Expression.TYPE_INTEGER);
		assertNull(i.next());
		assertFalse(i.hasNext());
	}
	
	@Test
	public void testCount() throws Exception {
		Iterator<?> i;
		
		// Null elements are counted as well: 1 | NULL | 2 gives 3.
		i = testFunction("COUNT( 1 | NULL | 2 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(3), i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("COUNT( EMPTY() )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(0), i.next());
		assertFalse(i.hasNext());
	
		i = testFunction("COUNT( NULL )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(1), i.next());
		assertFalse(i.hasNext());
	}
	
	@Test
	public void testReverse() throws Exception {
		Iterator<?> i;
		
		i = testFunction("REVERSE( 1 | 7 | 2 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(2), i.next());
		assertEquals(Long.valueOf(7), i.next());
		assertEquals(Long.valueOf(1), i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("REVERSE( EMPTY() )", Expression.TYPE_INTEGER);
		assertFalse(i.hasNext());
	
		// The one-element NULL list reversed is still one null.
		i = testFunction("REVERSE( NULL )", Expression.TYPE_INTEGER);
		assertNull(i.next());
		assertFalse(i.hasNext());
	}
	
	@Test
	public void testCoalesce() throws Exception {
		Iterator<?> i;

		// COALESCE yields the first non-null value; when there is none, as with an all-null list,
		// an empty list or no argument, it yields a single null rather than nothing.
		i = testFunction("COALESCE( NULL | NULL | 2 )", Expression.TYPE_INTEGER);
		assertEquals(Long.valueOf(2), i.next());
		assertFalse(i.hasNext());

		i = testFunction("COALESCE( NULL )", Expression.TYPE_ANY);
		assertNull(i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("COALESCE( EMPTY() )", Expression.TYPE_ANY);
		assertNull(i.next());
		assertFalse(i.hasNext());
		
		i = testFunction("COALESCE()", Expression.TYPE_ANY);
		assertNull(i.next());
		assertFalse(i.hasNext());
	}
}
