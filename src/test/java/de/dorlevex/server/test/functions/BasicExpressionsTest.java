/*
 * Evaluates single expressions against the test model's Product dimension and against plain
 * literals through testFunction, and checks the exact values and Java types produced. Every case
 * also asserts that the iterator is exhausted after the expected values, so an extra result makes
 * the test fail.
 */
package de.dorlevex.server.test.functions;

import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Key;

import java.util.Iterator;

import org.junit.Assert;
import org.junit.Test;

public class BasicExpressionsTest extends BasicFunctionTestImpl {

    @Test
    public void testAttribute() throws Exception {
        Iterator<?> i;
        // The Text attribute of the Desktop key is expected to be its name as a String.
        i = testFunction("(Product:Desktop).Text", Expression.TYPE_STRING);
        Assert.assertEquals("Desktop", i.next());
        Assert.assertFalse(i.hasNext());
    }

    @Test
    public void testRelativeExpression() throws Exception {
        // Five spellings (numeric, quoted, unquoted, unqualified and call-style) must all yield
        // the same four Product keys.
        testRelativeExpression("Product::1");
        testRelativeExpression("Product::'CATEGORY'");
        testRelativeExpression("Product::CATEGORY");
        testRelativeExpression("CATEGORY");
        testRelativeExpression("CATEGORY()");
    }

    private void testRelativeExpression(String expression) throws Exception {
        Dimension product = model.getDimension("Product");
        // The expected keys are looked up by name, and the helper requires them in exactly the
        // order Desktop, Notebook, Pocket PC, Tablet PC.
        Key desktop = product.findKey(null, "Desktop");
        Key notebook = product.findKey(null, "Notebook");
        Key pocketPC = product.findKey(null, "Pocket PC");
        Key tabletPC = product.findKey(null, "Tablet PC");
        Iterator<?> i;
        i = testFunction(expression, Expression.TYPE_KEY);
        Assert.assertEquals(desktop, i.next());
        Assert.assertEquals(notebook, i.next());
        Assert.assertEquals(pocketPC, i.next());
        Assert.assertEquals(tabletPC, i.next());
        Assert.assertFalse(i.hasNext());
    }

    @Test
    public void testDimensionExpression() throws Exception {
        Dimension product = model.getDimension("Product");
        Key root = product.getRootKey();
        Iterator<?> i;
        // A bare dimension name yields exactly one key, the dimension's root key.
        i = testFunction("Product", Expression.TYPE_KEY);
        Assert.assertEquals(root, i.next());
        Assert.assertFalse(i.hasNext());
    }

    @Test
    public void testConstants() throws Exception {
        Iterator<?> i;
        i = testFunction("'Test'", Expression.TYPE_STRING);
        Assert.assertEquals("Test", i.next());
        Assert.assertFalse(i.hasNext());
        // Double quotes are accepted as well as single quotes and give the same string.
        i = testFunction("\"Test\"", Expression.TYPE_STRING);
        Assert.assertEquals("Test", i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("127", Expression.TYPE_INTEGER);
        // Integer literals come back as Long, so comparing against Integer 127 would fail.
        Assert.assertEquals(Long.valueOf(127L), i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("0.127", Expression.TYPE_DOUBLE);
        Assert.assertEquals(Double.valueOf(0.127), i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("true", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
        // Both all-lowercase and all-uppercase spellings of the boolean keywords are accepted.
        i = testFunction("TRUE", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("false", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("FALSE", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("NULL", Expression.TYPE_ANY);
        // NULL yields one null element rather than an empty iterator.
        Assert.assertNull(i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("null", Expression.TYPE_ANY);
        Assert.assertNull(i.next());
        Assert.assertFalse(i.hasNext());
    }
}
