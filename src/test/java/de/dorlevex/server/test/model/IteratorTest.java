/*
 * Checks key iterators of dimensions: pattern search on an attribute or on ids, the keys of one
 * level, and that keys from different dimensions are not related. Each iterator is drained by
 * getCount, and the count is compared with a fixed number from the test model.
 */
package de.dorlevex.server.test.model;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.test.BasicTestImpl;

import java.util.Iterator;

import junit.framework.Assert;

import org.junit.Test;

public class IteratorTest extends BasicTestImpl {

  @Test
  public void testAttributePatternIterator() {
    try {
      Dimension d = model.getDimension("Agency");
      // The second argument names the attribute that the pattern is matched against; with null, as
      // below, the key ids are matched instead.
      Iterator<Key> keys = d.findKeysByPattern("A*", "Text");
      Assert.assertEquals(6, getCount(keys));
    } catch (IOlapException e) {
      Assert.fail(e.getMessage());
    }
  }
  
  @Test
  public void testIndexPatternIterator() {
    try {
      Dimension d = model.getDimension("Product");
      Iterator<Key> keys = d.findKeysByPattern("A*", null);
      Assert.assertEquals(12, getCount(keys));
      // Ids are matched ignoring case, also behind a literal prefix ("Apple").
      keys = model.getDimension("Manufacturer").findKeysByPattern("Ap*", null);
      Assert.assertEquals(1, getCount(keys));
    } catch (IOlapException e) {
      Assert.fail(e.getMessage());
    }
  }
  
  @Test
  public void testLevelIterator() {
    try {
      // The level search needs a running process, and the finally block marks it finished even
      // when the search or the assertion throws.
      IOlapProcess process = new IOlapProcess("Find level test");
      try {
        Dimension d = model.getDimension("Agency");
        Iterator<Key> keys = d.findLevel(process, 2);
        Assert.assertEquals(31, getCount(keys));
      } finally {
        process.setFinished();
      }
    } catch (IOlapException e) {
      Assert.fail(e.getMessage());
    }
  }

  /**
   * Consumes the iterator, so it cannot be reused after counting.
   */
  private int getCount(Iterator<Key> keys) {
    int count = 0;
    while (keys.hasNext()) {
      keys.next();
      count++;
    }
    return count;
  }

  @Test
  public void testIsChildOfOtherDimension() throws Exception {
    // Keys of different dimensions are never related, even with the same index.
    Key agency = model.getDimension("Agency").findKey(5L);
    Key product = model.getDimension("Product").findKey(5L);
    // Index 5 is looked up in both dimensions, so the indexes are confirmed equal before the
    // relation is checked.
    Assert.assertEquals(agency.getIndex(), product.getIndex());
    Assert.assertFalse(agency.isChildOf(product));
  }

}
