/*
 * Checks the key functions of the expression language against the Product hierarchy of the shared
 * test model. Each test passes an expression text and its expected result type to the inherited
 * testFunction, reads the returned iterator value by value, and ends with hasNext() being false,
 * so any surplus value fails the test. The expected keys fix the model's shape: 'All products' is
 * the Product root, 'Desktop' lies directly below it, and on the article level '15' follows '1'
 * and '16' follows '15'. A '|' list passed as a count or key argument makes a function run once
 * per element, and the results come out in list order.
 */
package de.dorlevex.server.test.functions;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.license.LicenseException;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Key;

import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Function tests.
 */
public class KeyFunctionsTest extends BasicFunctionTestImpl {

	@Test
	public void testFilter() throws Exception {
		Iterator<?> i;
		
		// FILTER() takes no arguments and yields one string listing every dimension with its
		// current member; each dimension here is at its top member.
		i = testFunction("FILTER()", Expression.TYPE_STRING);
		assertEquals("test[Fact=All facts;Product=All products;Manufacturer=All manufacturers;Campaigns=All campaigns;Time=Complete period;Agency=All agencies;Anim=All;LINE_DIMENSION=*]", i.next());
		assertFalse(i.hasNext());
	}

    @Test
    public void testFilterKeys() throws Exception
    {
        Iterator<?> i = testFunction("FILTERKEYS()", Expression.TYPE_KEY);
        // Eight root keys are expected, the same as the eight dimensions listed by FILTER() in
        // testFilter, from Fact to LINE_DIMENSION.
        for (int n = 0; n < 8; n++)
        {
            Key key = (Key) i.next();
            assertTrue(key.isRoot());
        }
        assertFalse(i.hasNext());
    }

    @Test
    public void testHasKeys() throws Exception
    {
        Iterator<?> i;
        
        // The filter holds Product='All products' (see testFilter), so that key yields TRUE while
        // 'Desktop' yields FALSE.
        i = testFunction("HASKEYS(Product:'All products')", Expression.TYPE_BOOLEAN);
        assertEquals(Boolean.TRUE, i.next());
        assertFalse(i.hasNext());
        
        i = testFunction("HASKEYS(Product:'Desktop')", Expression.TYPE_BOOLEAN);
        assertEquals(Boolean.FALSE, i.next());
        assertFalse(i.hasNext());

        // A '|' list yields TRUE when any one of its keys is held, but the same keys given as two
        // separate arguments yield FALSE in the next case.
        i = testFunction("HASKEYS(Product:'All products' | Product:'Desktop')", Expression.TYPE_BOOLEAN);
        assertEquals(Boolean.TRUE, i.next());
        assertFalse(i.hasNext());

        i = testFunction("HASKEYS(Product:'All products', Product:'Desktop')", Expression.TYPE_BOOLEAN);
        assertEquals(Boolean.FALSE, i.next());
        assertFalse(i.hasNext());

        // NULL alone yields FALSE rather than null, and a NULL inside a list does not stop another
        // key from matching.
        i = testFunction("HASKEYS(NULL)", Expression.TYPE_BOOLEAN);
        assertEquals(Boolean.FALSE, i.next());
        assertFalse(i.hasNext());

        i = testFunction("HASKEYS(Product:'All products' | NULL)", Expression.TYPE_BOOLEAN);
        assertEquals(Boolean.TRUE, i.next());
        assertFalse(i.hasNext());
    }

    @Test
    public void testHasLevel() throws Exception
    {
        Iterator<?> i;
        
        // Levels count down from the root: 'Desktop' is one step below it and article '1' two
        // steps, as PARENT in testParent confirms.
        i = testFunction("HASLEVEL(Product:1, 2)", Expression.TYPE_BOOLEAN);
        assertEquals(Boolean.TRUE, i.next());
        assertFalse(i.hasNext());
        
        i = testFunction("HASLEVEL(Product:Desktop, 2)", Expression.TYPE_BOOLEAN);
        assertEquals(Boolean.FALSE, i.next());
        assertFalse(i.hasNext());

        i = testFunction("HASLEVEL(Product:Desktop, 1)", Expression.TYPE_BOOLEAN);
        assertEquals(Boolean.TRUE, i.next());
        assertFalse(i.hasNext());

        i = testFunction("HASLEVEL(Product:1, 1)", Expression.TYPE_BOOLEAN);
        assertEquals(Boolean.FALSE, i.next());
        assertFalse(i.hasNext());

        // A NULL key gives a null result, but a NULL level gives FALSE, so the two arguments treat
        // NULL differently.
        i = testFunction("HASLEVEL(NULL, 1)", Expression.TYPE_BOOLEAN);
        assertNull(i.next());
        assertFalse(i.hasNext());
        
        i = testFunction("HASLEVEL(Product:1, NULL)", Expression.TYPE_BOOLEAN);
        assertEquals(Boolean.FALSE, i.next());
        assertFalse(i.hasNext());
    }

    @Test
    public void testParent() throws Exception
    {
        // The count says how many levels up: '1' lies below 'Desktop', below the root.
        Iterator<?> i = testFunction("PARENT(Product:1) | PARENT(Product:1, 2)", Expression.TYPE_KEY);
        // With no count PARENT goes up one level, so '1' gives 'Desktop', and the '|' keeps both
        // results in argument order.
        assertEquals("Product:'Desktop'", i.next().toString());
        assertEquals("Product:'All products'", i.next().toString());
        assertFalse(i.hasNext());
    }

    @Test
    public void textNext() throws LicenseException, IOlapException
    {
        Iterator<?> i;
        Key key;

        // With no count NEXT moves one step, from '1' to '15'; a count of 2 reaches '16'.
        i = testFunction("NEXT(Product:1)", Expression.TYPE_KEY);
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'15'", key.toString());
        assertFalse(i.hasNext());
        
        i = testFunction("NEXT(Product:1, 2)", Expression.TYPE_KEY);
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'16'", key.toString());
        assertFalse(i.hasNext());

        // A '|' list of counts yields one key per count, in list order.
        i = testFunction("NEXT(Product:1, 1 | 2)", Expression.TYPE_KEY);
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'15'", key.toString());
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'16'", key.toString());
        assertFalse(i.hasNext());

        // Counts given as further arguments are joined into one list, so 1, 1 | 2 makes three
        // steps and yields '15' twice and then '16'; repeated counts repeat keys.
        i = testFunction("NEXT(Product:1, 1, 2)", Expression.TYPE_KEY);
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'15'", key.toString());
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'16'", key.toString());
        assertFalse(i.hasNext());

        i = testFunction("NEXT(Product:1, 1, 1 | 2)", Expression.TYPE_KEY);
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'15'", key.toString());
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'15'", key.toString());
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'16'", key.toString());
        assertFalse(i.hasNext());
    }

    @Test
    public void textPrev() throws LicenseException, IOlapException
    {
        Iterator<?> i;
        Key key;

        // PREV mirrors NEXT going backwards: one step from '16' is '15', two steps is '1'.
        i = testFunction("PREV(Product:16)", Expression.TYPE_KEY);
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'15'", key.toString());
        assertFalse(i.hasNext());
        
        i = testFunction("PREV(Product:16, 2)", Expression.TYPE_KEY);
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'1'", key.toString());
        assertFalse(i.hasNext());

        i = testFunction("PREV(Product:16, 1 | 2)", Expression.TYPE_KEY);
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'15'", key.toString());
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'1'", key.toString());
        assertFalse(i.hasNext());

        i = testFunction("PREV(Product:16, 1, 2)", Expression.TYPE_KEY);
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'15'", key.toString());
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'1'", key.toString());
        assertFalse(i.hasNext());

        i = testFunction("PREV(Product:16, 1, 1 | 2)", Expression.TYPE_KEY);
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'15'", key.toString());
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'15'", key.toString());
        assertTrue(i.hasNext());
        key = (Key) i.next();
        assertEquals("Product:'1'", key.toString());
        assertFalse(i.hasNext());
    }

    /**
     * Each list ends after its last key: no trailing null, no endless run for a count of 0.
     */
    @Test(timeout = 10000)
    public void testKeyListEnds() throws Exception
    {
        // The ten-second timeout turns an iterator that never ends into a test failure instead of
        // a hung run.
        Iterator<?> i;

        // '1' is an article, so only its category 'Desktop' is a non-leaf.
        i = testFunction("NONLEAFS(Product:Desktop | Product:1)", Expression.TYPE_KEY);
        assertEquals("Product:'Desktop'", i.next().toString());
        assertFalse(i.hasNext());

        // The root has no ancestors, so it is its own only subtotal.
        i = testFunction("SUBTOTALS(Product:'All products')", Expression.TYPE_KEY);
        assertEquals("Product:'All products'", i.next().toString());
        assertFalse(i.hasNext());

        // A count of 0 gives no keys.
        i = testFunction("PRED(Product:16 | Product:15, 2, 1, 0)", Expression.TYPE_KEY);
        assertFalse(i.hasNext());

        // SUCC with the same trailing 0 also yields no keys.
        i = testFunction("SUCC(Product:1 | Product:15, 2, 1, 0)", Expression.TYPE_KEY);
        assertFalse(i.hasNext());
    }

    /**
     * Keys reached from several input keys come out once.
     */
    @Test
    public void testKeyListNoDuplicates() throws Exception
    {
        Iterator<?> i;

        // PEDIGREE yields the ancestors from the root down, then the key itself; 'All products'
        // and 'Desktop' are reached from both inputs yet appear once each.
        i = testFunction("PEDIGREE(Product:Desktop | Product:1)", Expression.TYPE_KEY);
        assertEquals("Product:'All products'", i.next().toString());
        assertEquals("Product:'Desktop'", i.next().toString());
        assertEquals("Product:'1'", i.next().toString());
        assertFalse(i.hasNext());

        // Two keys of the same dimension give that dimension's level once.
        i = testFunction("LEVEL(Product:Desktop | Product:Notebook, 1)", Expression.TYPE_KEY);
        // Level 1 of Product holds four keys, listed in model order.
        assertEquals("Product:'Desktop'", i.next().toString());
        assertEquals("Product:'Notebook'", i.next().toString());
        assertEquals("Product:'Pocket PC'", i.next().toString());
        assertEquals("Product:'Tablet PC'", i.next().toString());
        assertFalse(i.hasNext());
    }
    
}
