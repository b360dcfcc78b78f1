/*
 * For each offline cube, rebuilds and commits its store, then checks aggregation consistency. For
 * each aggregator dimension, it sums the "Amount" fact at the root filter, then repeatedly
 * replaces that dimension's keys with their children. Every level must produce the same nonzero
 * total.
 */
package de.dorlevex.server.test.store;

import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.cube.offline.Aggregator;
import de.dorlevex.server.model.cube.offline.OfflineCube;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.test.BasicTestImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;

public class CheckStoreTest extends BasicTestImpl {

	@Test
	public void testStores() {
		for (Cube cube : model.getCubes()) {
			if (cube instanceof OfflineCube) {
				check((OfflineCube) cube);		
			}
		}
	}
	
	private void check(OfflineCube cube) 
	{
		try {
			// Clears, validates, rebuilds, then prepares and commits the cube before validating
			// again, so the checks below read freshly committed data.
			IOlapProcess process = new IOlapProcess("Check Store");
			cube.clear(process);
			cube.validate(process);
			cube.rebuild(process);
			cube.prepareCommit(process);
			cube.commit(process);
			cube.validate(process);
			
			try {
				Aggregator aggregator = cube.getAggregator();
				Dimension factDimension = model.getDimension("Fact");
				for (Dimension dimension : aggregator.getDimensions()) {
					Filter filter = new Filter(model, model.getRootCoordinate());
					filter.setKey(factDimension.findKey(process, "Amount"));

					Double sum = null;
					// Loops level by level until the drill-down produces no more keys, which
					// happens once only leaf keys were in the filter.
					while (!filter.getKeys(dimension).isEmpty()) {
						Matrix matrix = MatrixFactory.createMatrix(model, process);
						aggregator.getValues(process, matrix, filter);
						matrix.commit();
						double result = 0;
						for (Iterator<?> o = matrix.getValue(filter, false); o
								.hasNext();) {
							Number number = (Number) o.next();
							result += number.doubleValue();
						}
						// The first level's total becomes the reference, and every deeper level
						// must match it exactly.
						Assert.assertTrue(result != 0);
						if (sum == null) {
							sum = result;
						} else {
							Assert.assertEquals(sum, Double.valueOf(result));
						}

						// Drill down to children
						List<Key> newKeys = new ArrayList<Key>();
						for (Key key : filter.getKeys(dimension)) {
							for (Iterator<Key> c = key.getChildrenIterator(process); c.hasNext();) {
								newKeys.add(c.next());
							}
						}

						// The dimension's current keys are replaced by their collected children,
						// so the next pass sums one level deeper.
						filter.removeDimension(dimension);
						filter.addKeys(newKeys);
					}
				}
			} finally {
				process.setFinished();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
	
}
