/*
 * Stores values in an in-memory MemoryCube and reads them back by filter. The first test fills
 * every combination of 100 products, 12 times and 100 Anim keys under fact 1. It checks that each
 * cell returns exactly its value, then looks up product keys with one time key and one Anim key
 * fixed. The second test caps the node count at 10 and writes two blocks whose filters can span
 * several keys. It expects each point read to return the value of the block it falls in.
 */
package de.dorlevex.server.test.matrix;

import de.dorlevex.server.matrix.nodes.MemoryCube;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.test.BasicTestImpl;

import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;

public class MemoryCubeTest extends BasicTestImpl {

  @Test
  public void testMemoryCube() {
    try {
      MemoryCube cube = new MemoryCube(model);
      Dimension f = model.getDimension("Fact"); 
      // Every cell in this test is written and read under the fact key with index 1.
      Key fact = f.findKey(1);

      Dimension d1 = model.getDimension("Product");
      Dimension d2 = model.getDimension("Time");
      Dimension d3 = model.getDimension("Anim");
      for (long i1 = 1; i1 <= 100; i1++) {
        Key k1 = d1.findKey(i1);
        for (long i2 = 1; i2 <= 12; i2++) {
          Key k2 = d2.findKey(i2);
          for (long i3 = 1; i3 <= 100; i3++) {
            Key k3 = d3.findKey(i3);
            // Each cell starts from a copy of the root coordinate, so setting keys leaves the
            // model's root unchanged; one key per dimension then narrows the copy to a single
            // cell.
            Coordinate c = model.getRootCoordinate().getCopy();
            c.set(fact);
            c.set(k1);
            c.set(k2);
            c.set(k3);
            // The stored value is the product of the three indexes, so every cell can be checked
            // without a table; for example, product 3, time 4 and Anim 5 give 60.
            cube.addValue(new Filter(model, c), i1 * i2 * i3, -1);
          }
        }
      }
      
      for (long i1 = 1; i1 <= 100; i1++) {
        Key k1 = d1.findKey(i1);
        for (long i2 = 1; i2 <= 12; i2++) {
          Key k2 = d2.findKey(i2);
          for (long i3 = 1; i3 <= 100; i3++) {
            Key k3 = d3.findKey(i3);
            Coordinate c = model.getRootCoordinate().getCopy();
            c.set(fact);
            c.set(k1);
            c.set(k2);
            c.set(k3);
            Iterator<?> i = cube.getValues(new Filter(model, c));
            // A point read must yield exactly one Long, not a null iterator and not several
            // values.
            Assert.assertTrue("Missing data", (i != null) && i.hasNext());
            Long v = (Long)i.next();
            Assert.assertEquals(new Long(i1 * i2 * i3), v);
            Assert.assertFalse(i.hasNext());
          }
        }
      }
      
      // Lookup
      Filter filter = new Filter(model, model.getRootCoordinate()); 
      filter.setKey(fact);
      filter.setKey(d2.findKey(1));
      filter.setKey(d3.findKey(1));
      // With time 1 and Anim 1 fixed, this lookup over the Product dimension is expected to return
      // four keys.
      List<Key> keys = cube.lookup(filter, d1, 1);
      Assert.assertEquals(keys.size(), 4);

    } catch (Throwable e) {
      e.printStackTrace();
      Assert.fail(e.getMessage());
    }  
  }
  
  @Test
  public void testMulticubeMemoryCube() {
    try {
      MemoryCube cube = new MemoryCube(model);
      // The small node limit stays in force while both value blocks below are written and read
      // back.
      cube.setMaxNodeCount(10);
      Dimension f = model.getDimension("Fact"); 
      Key fact = f.findKey(1);

      Dimension d1 = model.getDimension("Product");
      Dimension d2 = model.getDimension("Time");
      Dimension d3 = model.getDimension("Anim");
      // f1 holds Anim keys 1 to 9, so each value of the first block covers that range of Anim keys
      // rather than a single one.
      Filter f1 = new Filter(model);
      for (long i = 1; i < 10; i++) {
        f1.addKey(d3.findKey(i));
      }
      for (long i1 = 1; i1 <= 10; i1++) {
        Key k1 = d1.findKey(i1);
        for (long i2 = 1; i2 <= 10; i2++) {
          Key k2 = d2.findKey(i2);
          // Each write works on its own copy, so f1 keeps only the Anim keys for the next pass.
          Filter c1 = f1.getCopy();
          c1.setKey(fact);
          c1.setKey(k1);
          c1.setKey(k2);
          cube.addValue(c1, i1 * i2, -1);
        }
      }
      // The second block uses the Product root key and single Anim keys 1 to 10. Its values add 42
      // so they differ from the first block's; for example, time 2 and Anim 3 give 48.
      Filter f2 = new Filter(model);
      for (long i2 = 1; i2 <= 10; i2++) {
        Key k2 = d2.findKey(i2);
        for (long i3 = 1; i3 <= 10; i3++) {
          Key k3 = d3.findKey(i3);
          Filter c1 = f2.getCopy();
          c1.setKey(fact);
          c1.setKey(d1.getRootKey());
          c1.setKey(k2);
          c1.setKey(k3);
          cube.addValue(c1, i2 * i3 + 42, -1);
        }
      }
      
      for (long i1 = 1; i1 <= 10; i1++) {
        Key k1 = d1.findKey(i1);
        for (long i2 = 1; i2 <= 10; i2++) {
          Key k2 = d2.findKey(i2);
          Coordinate c = model.getRootCoordinate().getCopy();
          c.set(fact);
          c.set(k1);
          c.set(k2);
          // Anim key 5 lies within f1's range of 1 to 9, so this read is expected to give the
          // first block's value, i1 * i2.
          c.set(d3.findKey(5));
          Iterator<?> i = cube.getValues(new Filter(model, c));
          Assert.assertTrue("Missing data", (i != null) && i.hasNext());
          Long v = (Long)i.next();
          Assert.assertEquals(new Long(i1 * i2), v);
          Assert.assertFalse(i.hasNext());
        }
      }
      
      for (long i2 = 1; i2 <= 10; i2++) {
        Key k2 = d2.findKey(i2);
        for (long i3 = 1; i3 <= 10; i3++) {
          Key k3 = d3.findKey(i3);
          Coordinate c = model.getRootCoordinate().getCopy();
          c.set(fact);
          // Reading at the Product root key with a single Anim key hits the second block, so the
          // expected value carries the added 42.
          c.set(d1.getRootKey());
          c.set(k2);
          c.set(k3);
          Iterator<?> i = cube.getValues(new Filter(model, c));
          Assert.assertTrue(i.hasNext());
          Long v = (Long)i.next();
          Assert.assertEquals(new Long(i2 * i3 + 42), v);
          Assert.assertFalse(i.hasNext());
        }
      }

    } catch (Throwable e) {
      e.printStackTrace();
      Assert.fail(e.getMessage());
    }  
  }
  
}
