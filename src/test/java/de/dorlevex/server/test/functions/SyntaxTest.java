/*
 * Checks how the expression parser handles grouping, operator precedence, line breaks, trailing
 * line comments, doubled quotes in strings and calling a dimension by name. Each test passes an
 * expression and its expected result type to the inherited testFunction, then asserts the single
 * value that the returned iterator yields.
 */
package de.dorlevex.server.test.functions;

import de.dorlevex.server.model.Expression;

import java.util.Iterator;

import org.junit.Assert;
import org.junit.Test;

public class SyntaxTest extends BasicFunctionTestImpl {

  @Test
  public void testBrackets() throws Exception {
    // Brackets force the addition first, so (3 + 4) * 3 gives 21; the unbracketed form below gives
    // 3 + 12 = 15 because * binds tighter.
    Iterator<?> i = testFunction("( 3 + 4 ) * 3", Expression.TYPE_INTEGER);
    Assert.assertEquals(Long.valueOf(21), i.next());
    Assert.assertFalse(i.hasNext());
    
    i = testFunction("3 + 4 * 3", Expression.TYPE_INTEGER);
    Assert.assertEquals(Long.valueOf(15), i.next());
    Assert.assertFalse(i.hasNext());
    
    // false OR true is true, so true AND true yields TRUE.
    i = testFunction("true AND ( false OR true )", Expression.TYPE_BOOLEAN);
    Assert.assertEquals(Boolean.TRUE, i.next());
    Assert.assertFalse(i.hasNext());
  }
  
  @Test
  public void testNewLine() throws Exception {
    Iterator<?> i = testFunction("\n3\n + 4", Expression.TYPE_INTEGER);
    Assert.assertEquals(Long.valueOf(7), i.next());
    Assert.assertFalse(i.hasNext());
  }
  
  @Test
  public void testComment() throws Exception {
    // Each // comment runs to the end of its line, so only 3 and + 4 remain, giving 7.
    Iterator<?> i = testFunction("3 // first\n + 4 // scond", Expression.TYPE_INTEGER);
    Assert.assertEquals(Long.valueOf(7), i.next());
    Assert.assertFalse(i.hasNext());
  }

  @Test
  public void testQuoteInString() throws Exception {
    // A doubled quote stands for one, also in the text the expression is written back to.
    Iterator<?> i = testFunction("'O''Neil'", Expression.TYPE_STRING);
    Assert.assertEquals("O'Neil", i.next());
    // The parsed literal is put back into a new expression through its string form, so the
    // comparison only matches Desktop if that written-back text still holds the quote doubled.
    i = testFunction("MATCH( Product:Desktop, " + model.parseExpression(null, "'O''Neil'", null, "") + " = 'O''Neil' )", Expression.TYPE_KEY);
    Assert.assertEquals("Product:'Desktop'", i.next().toString());
  }

  @Test
  public void testDimensionCall() throws Exception {
    // The dimension name called with a key id finds that key.
    Iterator<?> i = testFunction("Product('Desktop')", Expression.TYPE_KEY);
    // A key's string form is the dimension name, a colon and the quoted id, as in
    // Product:'Desktop'.
    Assert.assertEquals("Product:'Desktop'", i.next().toString());
    Assert.assertFalse(i.hasNext());
  }
  
}
