/*
 * Checks that a PersistentList backed by a matrix of the shared test model behaves like an
 * ArrayList fed the same 1000 random doubles. After each bulk change (fill, clear, addAll,
 * retainAll) compareLists checks size, order, membership and containment both ways against the
 * reference list. The matrix is committed and the process finished only after every step has
 * passed.
 */
package de.dorlevex.server.test.collection;

import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.test.BasicTestImpl;
import de.dorlevex.server.util.PersistentList;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;

public class PersistentListTest extends BasicTestImpl {

    private static final int SIZE = 1000;

    @Test
    public void testList() {
        try {
            IOlapProcess process = new IOlapProcess("Persistent List Test");
            Matrix matrix = MatrixFactory.createMatrix(model, process);
            List<Double> testList = new ArrayList<Double>();
            PersistentList<Double> pList = new PersistentList<Double>(matrix);
            // Fill test objects into lists.
            for (int n = 0; n < SIZE; ++n) {
                Double d = Math.random();
                testList.add(d);
                pList.add(d);
            }
            compareLists(testList, pList);
            // Remove all.
            pList.clear();
            Assert.assertEquals(0, pList.size());
            for (int n = 0; n < testList.size(); ++n) {
                double d1 = testList.get(n);
                Assert.assertFalse(pList.contains(d1));
            }
            // Add all.
            pList.addAll(testList);
            compareLists(testList, pList);
            // Shrink list.
            List<Double> testList2 = testList.subList(SIZE / 4, SIZE / 2);
            pList.retainAll(testList2);
            compareLists(testList2, pList);
            matrix.commit();
            process.setFinished();
        } catch (Exception e) {
            // Any exception, including one from commit, becomes an assertion failure that carries
            // only its message.
            Assert.fail(e.getMessage());
        }
    }

    /**
     * The check runs in order: by index first, which catches a reordered element, then random
     * sampling and containment in both directions.
     */
    private void compareLists(List<Double> testList, PersistentList<Double> pList) {
        Assert.assertEquals(testList.size(), pList.size());
        for (int n = 0; n < testList.size(); ++n) {
            double d1 = testList.get(n);
            double d2 = pList.get(n);
            Assert.assertEquals(Double.valueOf(d1), Double.valueOf(d2));
        }
        for (int n = 0; n < testList.size(); ++n) {
            // Random sampling.
            int p = (int) (Math.random() * testList.size());
            double d1 = testList.get(p);
            double d2 = pList.get(p);
            Assert.assertEquals(Double.valueOf(d1), Double.valueOf(d2));
        }
        for (int n = 0; n < testList.size(); ++n) {
            double d1 = testList.get(n);
            Assert.assertTrue(pList.contains(d1));
        }
        // Compare remaining of the list.
        Assert.assertTrue(pList.containsAll(testList));
        Assert.assertTrue(testList.containsAll(pList));
        Assert.assertTrue(pList.containsAll(pList));
    }
}
