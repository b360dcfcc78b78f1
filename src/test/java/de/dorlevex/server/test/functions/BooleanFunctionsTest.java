/*
 * Pins the engine's three-valued boolean logic: each case evaluates one expression at the root
 * coordinate and expects exactly one Boolean or null. In AND and OR a deciding operand wins over
 * NULL, and NOT keeps NULL. The EXISTS, ISEMPTY and ISNULL tests fix how a null value and the
 * empty result of EMPTY() are told apart.
 */
package de.dorlevex.server.test.functions;

import de.dorlevex.server.model.Expression;

import java.util.Iterator;

import org.junit.Assert;
import org.junit.Test;

public class BooleanFunctionsTest extends BasicFunctionTestImpl {

    @Test
    public void testAnd() throws Exception {
        Iterator<?> i;
        // AND is tested both in function form with comma-separated arguments and as an infix
        // operator.
        i = testFunction("AND( TRUE, TRUE )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("AND( TRUE, FALSE )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("FALSE AND TRUE", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("FALSE AND FALSE", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
        // With TRUE and NULL the result is unknown, so null is expected.
        i = testFunction("TRUE AND NULL", Expression.TYPE_BOOLEAN);
        Assert.assertNull(i.next());
        Assert.assertFalse(i.hasNext());
        // FALSE decides AND on either side of NULL, here and in NULL AND FALSE below.
        i = testFunction("FALSE AND NULL", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("NULL AND TRUE", Expression.TYPE_BOOLEAN);
        Assert.assertNull(i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("NULL AND FALSE", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("NULL AND NULL", Expression.TYPE_BOOLEAN);
        Assert.assertNull(i.next());
        Assert.assertFalse(i.hasNext());
    }

    @Test
    public void testOr() throws Exception {
        Iterator<?> i;
        // OR is exercised only in infix form.
        i = testFunction("TRUE OR TRUE", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("TRUE OR FALSE", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("FALSE OR TRUE", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("FALSE OR FALSE", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
        // TRUE decides OR even next to NULL, in either position.
        i = testFunction("TRUE OR NULL", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
        // FALSE does not decide OR, so FALSE OR NULL is null, and so is NULL OR FALSE below.
        i = testFunction("FALSE OR NULL", Expression.TYPE_BOOLEAN);
        Assert.assertNull(i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("NULL OR TRUE", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("NULL OR FALSE", Expression.TYPE_BOOLEAN);
        Assert.assertNull(i.next());
        Assert.assertFalse(i.hasNext());
    }

    @Test
    public void testNot() throws Exception {
        Iterator<?> i;
        i = testFunction("NOT( FALSE )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("NOT( TRUE )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
        // NOT of an unknown stays unknown rather than becoming TRUE or FALSE.
        i = testFunction("NOT( NULL )", Expression.TYPE_BOOLEAN);
        Assert.assertNull(i.next());
        Assert.assertFalse(i.hasNext());
        // The prefix ! is accepted as a short form of NOT.
        i = testFunction("!TRUE", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
    }

    @Test
    public void testExists() throws Exception {
        Iterator<?> i;
        i = testFunction("EXISTS( 1 )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
        // EXISTS is FALSE both for NULL and for the empty result of EMPTY(), while the constant 1
        // exists.
        i = testFunction("EXISTS( NULL )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("EXISTS( EMPTY() )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
    }

    @Test
    public void testIsEmpty() throws Exception {
        Iterator<?> i;
        // Of these three inputs only EMPTY() counts as empty; a NULL value counts as present and
        // gives FALSE.
        i = testFunction("ISEMPTY( EMPTY() )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("ISEMPTY( 1 )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("ISEMPTY( NULL )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
    }

    @Test
    public void testIsNull() throws Exception {
        Iterator<?> i;
        i = testFunction("ISNULL( NULL )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("ISNULL( 1 )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.FALSE, i.next());
        Assert.assertFalse(i.hasNext());
        // Combining NULL and 1 with | is expected to give null whichever side holds NULL.
        i = testFunction("ISNULL( NULL | 1 )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
        i = testFunction("ISNULL( 1 | NULL )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
        // Unlike ISEMPTY(NULL), ISNULL(EMPTY()) is TRUE, so the empty result also counts as null
        // here.
        i = testFunction("ISNULL( EMPTY() )", Expression.TYPE_BOOLEAN);
        Assert.assertEquals(Boolean.TRUE, i.next());
        Assert.assertFalse(i.hasNext());
    }
}
