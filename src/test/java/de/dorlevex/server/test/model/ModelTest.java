/*
 * Checks building a model by hand, the round trip of a line key between id and index, and reading
 * a coordinate from a code string. testCreate builds its own ModelImpl, while the other two tests
 * use the model inherited from BasicTestImpl.
 */
package de.dorlevex.server.test.model;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.MutableModel;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.model.impl.ModelHelper;
import de.dorlevex.server.model.impl.ModelImpl;
import de.dorlevex.server.test.BasicTestImpl;

import junit.framework.Assert;

import org.junit.Test;

public class ModelTest extends BasicTestImpl {

  @Test
  public void testCreate() {
    try {
      // Of the constructor arguments, only the name, 3600 as build timeout and 300 as idle timeout
      // are asserted.
      MutableModel model = new ModelImpl("Test", 3600L, false, 120L, 300L, 300L,
                                         5000, 5000, null, false, false);
      Assert.assertEquals("Test", model.getName());
      Assert.assertEquals(3600L, model.getBuildTimeout());
      Assert.assertEquals(300L, model.getIdleTimeout());      
      for (int n = 0; n < 100; n++) {
        // The names Dimension0 to Dimension99 are all distinct; an IOlapException from any
        // addDimension call fails the test.
        String name = "Dimension" + n;
        PersistentDimension dimension = 
          new PersistentDimension(model, name, name, false, null, null, null, null, 1000, false);
        model.addDimension(dimension);
      }
    } catch (IOlapException e) {
      Assert.fail(e.getMessage());
    }
  }

  @Test
  public void testLineKeyIndexRoundTrip() throws Exception {
    // A line key found by its index is the key that has this index.
    Dimension line = model.getLineDimension();
    // The key is found by its id "5", and its index is read from that key rather than assumed from
    // the id.
    Key key = line.findKey(null, "5");
    Assert.assertEquals("5", line.findKey(key.getIndex()).getId());
  }

  @Test
  public void testCodeStringAfterUnknownDimension() throws Exception {
    // An unknown dimension is skipped; the dimensions after it are still read.
    Coordinate c = ModelHelper.findCoordinateByCodeString(model, "NoSuchDimension:x;Product:Desktop");
    // The code string lists dimension:id pairs separated by semicolons.
    Assert.assertEquals("Desktop", c.get(model.getDimension("Product")).getId());
  }

}
