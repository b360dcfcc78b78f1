/*
 * Runs three stored queries (subtotals, a plain matrix and a query filter), each compared with its
 * .result file in this package.
 */
package de.dorlevex.server.test.queries;

import org.junit.Test;

public class MatrixTest extends BasicQueryTestImpl {

  @Test
  public void testSubtotal() {
    perform("subtotal.query", "subtotal.result"); 
  }

  @Test
  public void testMatrix() {
    perform("matrix.query", "matrix.result"); 
  }
  
  @Test
  public void testQueryFilter() {
    perform("queryfilter.query", "queryfilter.result"); 
  }

}
