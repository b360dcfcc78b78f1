/*
 * Checks a PersistentSet on a matrix of the shared test model against a HashSet filled with the
 * same 1000 random doubles, using it only through the Set interface. After fill, clear, addAll,
 * retainAll with a random half, and removeAll on a fresh set, compareSets requires equal size and
 * containment both ways, which together mean equal contents.
 */
package de.dorlevex.server.test.collection;

import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.test.BasicTestImpl;
import de.dorlevex.server.util.PersistentSet;

import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

import org.junit.Test;

public class PersistentSetTest extends BasicTestImpl {

    private static final int SIZE = 1000;

    @Test
    public void testSet() {
        try {
            IOlapProcess process = new IOlapProcess("Persistent Set Test");
            Matrix matrix = MatrixFactory.createMatrix(model, process);
            Set<Double> testSet = new HashSet<Double>();
            Set<Double> pSet = new PersistentSet<Double>(matrix);
            // Fill test objects into sets.
            for (int n = 0; n < SIZE; ++n) {
                Double d = Math.random();
                testSet.add(d);
                pSet.add(d);
            }
            compareSets(testSet, pSet);
            // Remove all.
            pSet.clear();
            Assert.assertEquals(0, pSet.size());
            for (double d1 : testSet) {
                Assert.assertFalse(pSet.contains(d1));
            }
            // Add all.
            pSet.addAll(testSet);
            compareSets(testSet, pSet);
            // Shrink set.
            Set<Double> testSet2 = new HashSet<Double>();
            for (double d1 : testSet) {
                // Take about half of the elements at random.
                if (Math.random() >= 0.5) {
                    testSet2.add(d1);
                }
            }
            pSet.retainAll(testSet2);
            compareSets(testSet2, pSet);
            // Remove elements.
            Set<Double> testSet3 = new HashSet<Double>(testSet);
            testSet3.removeAll(testSet2);
            // A second set on the same matrix is filled from the full reference set, so removeAll
            // is tested apart from the earlier retainAll; if testSet2 holds 507 of the 1000
            // values, 493 must remain.
            pSet = new PersistentSet<Double>(matrix);
            pSet.addAll(testSet);
            pSet.removeAll(testSet2);
            compareSets(testSet3, pSet);
            matrix.commit();
            process.setFinished();
        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }
    }

    private void compareSets(Set<Double> testList, Set<Double> pList) {
        Assert.assertEquals(testList.size(), pList.size());
        for (double d1 : testList) {
            Assert.assertTrue(pList.contains(d1));
        }
        // Compare remaining of the set.
        Assert.assertTrue(pList.containsAll(testList));
        Assert.assertTrue(testList.containsAll(pList));
        Assert.assertTrue(pList.containsAll(pList));
    }
}
