/*
 * Exercises the B-tree store end to end with JUnit. Before each test, init builds a fresh tree
 * through BTreeFactory, over a temporary file or in memory depending on MODE, and after each test
 * exit closes it and deletes the file. Most tests fill the tree through insertRandom, which stores
 * cursors holding a string prefix followed by a random double and returns those doubles. They then
 * compare what first/next, last/prev, iterators, update and delete yield against that set kept in
 * Java collections. testCursor and testCuElements check the Cu encoding on its own, reading values
 * back in append order by stepping an offset with the skip methods.
 */
package de.dorlevex.btree.test;

import de.dorlevex.btree.BTree;
import de.dorlevex.btree.BTreeFactory;
import de.dorlevex.btree.DbAnalyzer;
import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.btree.cursor.EntityClass;
import de.dorlevex.server.util.InfinityDBHelper;
import de.dorlevex.server.util.WeightedDouble;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BTreeTest {

    private static final int NODE_SIZE = 4096;

    private static final int BUFFER_SIZE = 512;

    private static final int COMPRESSION = 0;

    private static final double OVERLOAD = 1.0d;

    /**
     * Not final, so the storage mode can be switched for a whole run; init, exit and testReopen
     * all branch on it, directly or through the file field.
     */
    private static int MODE = BTreeFactory.MODE_FILE;

    /**
     * Number of random keys each insertRandom call is asked for; the traversal tests expect
     * exactly this many entries under one prefix.
     */
    private static final int SIZE = 100000;

    /**
     * How many identical entries testInsertAndDelete stores, to exercise a tree holding duplicate
     * keys.
     */
    private static final int EQUAL_SIZE = 1000;

    /**
     * Recreated for each test by init; JUnit 4 builds a new test instance per test method, so no
     * tree is shared between tests.
     */
    private BTree db;

    /**
     * Stays null in memory mode, which is how exit and testReopen tell the modes apart without
     * reading MODE again.
     */
    private File file;

    @Before
    public void init() {
        try {
            // Left null for memory mode, so create receives a null path there.
            String path = null;
            // mode 3 keeps the tree in memory without a backing file
            if (MODE != BTreeFactory.MODE_MEMORY) {
                file = File.createTempFile("btree", ".db");
                path = file.getAbsolutePath();
            }
            db = BTreeFactory.create(path, NODE_SIZE, BUFFER_SIZE, MODE, COMPRESSION, OVERLOAD);
            if (MODE != BTreeFactory.MODE_MEMORY) {
                // In file mode the tree must report the same absolute path it was created with,
                // since testReopen and analyze reopen it by that path.
                assertEquals(db.getPath(), file.getAbsolutePath());
            }
            assertFalse(db.isClosed());
        } catch (IOException ex) {
            ex.printStackTrace();
            fail(ex.getMessage());
        }
    }

    @After
    public void exit() {
        try {
            // The tree is closed before its file is deleted, so the file is no longer held open by
            // the tree when removed.
            db.close();
            assertTrue(db.isClosed());
            if (file != null) {
                file.delete();
            }
        } catch (IOException ex) {
            fail(ex.getMessage());
        }
    }

    @Test
    public void testCursor() {
        EntityClass e1 = new EntityClass(0);
        EntityClass e2 = new EntityClass(10000);
        EntityClass e3 = new EntityClass(Integer.MAX_VALUE);
        int[] ia1 = new int[1];
        int[] ia2 = new int[1];
        int[] ia3 = new int[] {Integer.MAX_VALUE, 42};
        int[] ia4 = new int[] {1, 5, 10, 25, 33};
        Cu c = Cu.alloc();
        c.append(0);
        c.append(1000);
        c.append(-10000);
        c.append(Integer.MAX_VALUE);
        c.append(Integer.MIN_VALUE);
        c.append(0L);
        c.append(1000L);
        c.append(-10000L);
        c.append(Long.MAX_VALUE);
        c.append(Long.MIN_VALUE);
        c.append(0d);
        c.append(Double.MAX_VALUE);
        c.append(Double.MIN_VALUE);
        c.append(true);
        c.append(false);
        c.append(e1);
        c.append(e2);
        c.append(e3);
        c.append("Hello World");
        c.append("");
        c.append(ia1);
        c.append(ia2);
        c.append(ia3);
        c.append(ia4);

        // o is a byte offset into the cursor. Each skip call returns the offset of the next
        // element, so values must be read in append order, using the skip method that matches the
        // type just read. The typeAt checks pin the type byte written for each Java type, so any
        // change to the encoding fails here.
        int o = 0;
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 3);
        junit.framework.Assert.assertEquals(c.intAt(o), 0);
        o = c.skipInt(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 3);
        junit.framework.Assert.assertEquals(c.intAt(o), 1000);
        o = c.skipInt(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 3);
        junit.framework.Assert.assertEquals(c.intAt(o), -10000);
        o = c.skipInt(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 3);
        junit.framework.Assert.assertEquals(c.intAt(o), Integer.MAX_VALUE);
        o = c.skipInt(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 3);
        junit.framework.Assert.assertEquals(c.intAt(o), Integer.MIN_VALUE);
        o = c.skipInt(o);
        // Long values get a type byte distinct from ints even when small, so 0L is not stored as
        // an int.
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 8);
        junit.framework.Assert.assertEquals(c.longAt(o), 0L);
        o = c.skipLong(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 8);
        junit.framework.Assert.assertEquals(c.longAt(o), 1000L);
        o = c.skipLong(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 8);
        junit.framework.Assert.assertEquals(c.longAt(o), -10000L);
        o = c.skipLong(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 8);
        junit.framework.Assert.assertEquals(c.longAt(o), Long.MAX_VALUE);
        o = c.skipLong(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 8);
        junit.framework.Assert.assertEquals(c.longAt(o), Long.MIN_VALUE);
        o = c.skipLong(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 18);
        junit.framework.Assert.assertEquals(Double.valueOf(c.doubleAt(o)), Double.valueOf(0d));
        o = c.skipDouble(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 18);
        junit.framework.Assert.assertEquals(Double.valueOf(c.doubleAt(o)), Double.valueOf(Double.MAX_VALUE));
        o = c.skipDouble(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 18);
        junit.framework.Assert.assertEquals(Double.valueOf(c.doubleAt(o)), Double.valueOf(Double.MIN_VALUE));
        o = c.skipDouble(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 19);
        junit.framework.Assert.assertTrue(c.booleanAt(o));
        o = c.skipBoolean(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 19);
        junit.framework.Assert.assertFalse(c.booleanAt(o));
        o = c.skipBoolean(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 23);
        junit.framework.Assert.assertEquals(c.entityAt(o), e1);
        o = c.skipEntityClass(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 23);
        junit.framework.Assert.assertEquals(c.entityAt(o), e2);
        o = c.skipEntityClass(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 23);
        junit.framework.Assert.assertEquals(c.entityAt(o), e3);
        o = c.skipEntityClass(o);
        // An empty string still occupies an element with its own type byte, so skipString must
        // step past it before the arrays can be read.
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 1);
        junit.framework.Assert.assertEquals(c.stringAt(o), "Hello World");
        o = c.skipString(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 1);
        junit.framework.Assert.assertEquals(c.stringAt(o), "");
        o = c.skipString(o);
        // ia1 and ia2 are both one-element arrays holding 0; appending them back to back checks
        // that two equal arrays in a row are each read and skipped correctly.
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 29);
        junit.framework.Assert.assertTrue(Arrays.equals(c.intsAt(o), ia1));
        o = c.skipInts(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 29);
        junit.framework.Assert.assertTrue(Arrays.equals(c.intsAt(o), ia2));
        o = c.skipInts(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 29);
        junit.framework.Assert.assertTrue(Arrays.equals(c.intsAt(o), ia3));
        o = c.skipInts(o);
        junit.framework.Assert.assertEquals(c.typeAt(o), (byte) 29);
        junit.framework.Assert.assertTrue(Arrays.equals(c.intsAt(o), ia4));
        o = c.skipInts(o);
    }

    @Test
    public void testReopen() {
        try {
            if (file != null) {
                // Only meaningful when the tree has a backing file; in memory mode there is
                // nothing to reopen, so the test passes without doing anything.
                assertFalse(db.isClosed());
                db.close();
                assertTrue(db.isClosed());
                // The reopened tree replaces db, so exit closes this instance rather than the one
                // already closed above.
                db = BTreeFactory.open(file.getAbsolutePath(), true, BUFFER_SIZE, MODE, COMPRESSION, OVERLOAD);
                assertFalse(db.isClosed());
            }
        } catch (IOException ex) {
            fail(ex.getMessage());
        }
    }

    @Test
    public void testEmptyDB() {
        try {
            // Each probe uses a fresh empty cursor; on an empty tree every navigation call returns
            // false, and the iterator reports no elements.
            assertEquals(0L, db.size());
            assertFalse(db.first(Cu.alloc()));
            assertFalse(db.next(Cu.alloc()));
            assertFalse(db.last(Cu.alloc()));
            assertFalse(db.prev(Cu.alloc()));
            assertFalse(db.exists(Cu.alloc()));
            assertFalse(db.iterator(Cu.alloc(), 0).hasNext());
        } catch (IOException ex) {
            fail(ex.getMessage());
        }
    }

    @Test
    public void testClear() {
        try {
            insertRandom("Key_", SIZE);
            // After clear the tree must answer exactly like a newly created one, even though
            // 100000 entries were just written.
            db.clear();
            assertEquals(0L, db.size());
            assertFalse(db.first(Cu.alloc()));
            assertFalse(db.next(Cu.alloc()));
            assertFalse(db.last(Cu.alloc()));
            assertFalse(db.prev(Cu.alloc()));
            assertFalse(db.exists(Cu.alloc()));
            assertFalse(db.iterator(Cu.alloc(), 0).hasNext());
        } catch (IOException ex) {
            fail(ex.getMessage());
        }
    }

    @Test
    public void testInsertAndDelete() {
        try {
            assertEquals(db.size(), 0L);
            Cu c = Cu.alloc();
            // The same one-element key is inserted EQUAL_SIZE times. size counts every copy, so
            // 1000 duplicates plus 100000 random keys give the 101000 checked below.
            for (int n = 0; n < EQUAL_SIZE; n++) {
                c.clear().append(0);
                db.insert(c);
            }
            db.check();
            Set<Double> keys = insertRandom("Key_", SIZE);
            assertEquals(db.size(), (long) (SIZE + EQUAL_SIZE));
            db.check();
            // Each key is checked before and right after its delete, then all keys are checked
            // again after check, so a delete that disturbs other keys is caught.
            for (Double key : keys) {
                c.clear().append("Key_").append(key.doubleValue());
                assertTrue(db.exists(c));
                db.delete(c);
                assertFalse(db.exists(c));
            }
            db.check();
            for (Double key : keys) {
                c.clear().append("Key_").append(key.doubleValue());
                assertFalse(db.exists(c));
            }
            // Each delete removes a single copy of the duplicated key, so EQUAL_SIZE deletes are
            // needed before first finds nothing and size reaches zero.
            for (int n = 0; n < EQUAL_SIZE; n++) {
                c.clear().append(0);
                db.delete(c);
            }
            db.check();
            c.clear();
            assertFalse(db.first(c));
            assertEquals(db.size(), 0L);
        } catch (IOException ex) {
            ex.printStackTrace();
            fail(ex.getMessage());
            analyze();
        }
    }

    /**
     * Commits and closes the tree, then opens DbAnalyzer on its file and keeps the thread alive so
     * its window stays up.
     */
    private void analyze() {
        try {
            db.commit();
            db.close();
            DbAnalyzer a = new DbAnalyzer(db.getPath());
            a.setVisible(true);
            Thread.sleep(1000000L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Test
    public void testFirstNext() {
        try {
            Set<Double> keys = insertRandom("Key_", SIZE);
            Set<Double> sortedKeys = new TreeSet<Double>(keys);
            Cu c = Cu.alloc();
            // first fills c with the smallest entry. With every key sharing the same prefix,
            // entries are ordered by the double, which the TreeSet mirrors.
            db.first(c);
            Double expected = sortedKeys.iterator().next();
            // Each entry is the prefix string followed by a double, so skipping the string at
            // offset 0 gives the offset of the double.
            double key = c.doubleAt(c.skipString(0));
            assertEquals(key, expected.doubleValue(), 0d);
            sortedKeys.remove(key);
            int count = 1;
            // next advances from the entry currently in c, so the same cursor carries the position
            // from one step to the next.
            while (db.next(c)) {
                key = c.doubleAt(c.skipString(0));
                expected = sortedKeys.iterator().next();
                assertEquals(key, expected.doubleValue(), 0d);
                sortedKeys.remove(expected);
                count++;
            }
            assertEquals((long) SIZE, (long) count);
            assertEquals(0L, (long) sortedKeys.size());
        } catch (IOException ex) {
            fail(ex.getMessage());
        }
    }

    @Test
    public void testLastPrev() {
        try {
            // Reversed comparator, so the set's iterator starts at the largest key to match last
            // then prev; for keys 0.2 and 0.7, 0.7 comes first.
            Set<Double> sortedKeys = new TreeSet<Double>(new Comparator<Double>() {
                public int compare(Double o1, Double o2) {
                    return Double.compare(o1, o2) * -1;
                }
            });
            sortedKeys.addAll(insertRandom("Key_", SIZE));
            assertEquals((long) SIZE, db.size());
            Cu c = Cu.alloc();
            db.last(c);
            Double expected = sortedKeys.iterator().next();
            double key = c.doubleAt(c.skipString(0));
            assertEquals(key, expected.doubleValue(), 0d);
            sortedKeys.remove(key);
            int count = 1;
            while (db.prev(c)) {
                expected = sortedKeys.iterator().next();
                key = c.doubleAt(c.skipString(0));
                assertEquals(key, expected.doubleValue(), 0d);
                sortedKeys.remove(key);
                count++;
            }
            assertEquals((long) SIZE, (long) count);
            assertEquals(0L, (long) sortedKeys.size());
        } catch (IOException ex) {
            fail(ex.getMessage());
        }
    }

    @Test
    public void testFirstNextWithIndex() {
        try {
            Set<Double> sortedKeys = new TreeSet<Double>();
            sortedKeys.addAll(insertRandom("Key_", SIZE));
            // Entries under other prefixes are added so that a count equal to SIZE shows the
            // prefixed traversal stays within the Key_ entries.
            insertRandom("A", SIZE);
            insertRandom("Z", SIZE);
            assertEquals((long) SIZE * 3, db.size());

            Cu c = Cu.alloc();
            c.append("Key_");
            // o is the byte length of the encoded prefix; first(c, o) and next(c, o) are expected
            // to keep the first o bytes of c fixed while walking.
            int o = c.len;
            db.first(c, o);
            Double expected = sortedKeys.iterator().next();
            double key = c.doubleAt(c.skipString(0));
            assertEquals(key, expected.doubleValue(), 0d);
            sortedKeys.remove(key);
            int count = 1;
            while (db.next(c, o)) {
                expected = sortedKeys.iterator().next();
                key = c.doubleAt(c.skipString(0));
                assertEquals(key, expected.doubleValue(), 0d);
                sortedKeys.remove(key);
                count++;
            }
            assertEquals((long) SIZE, (long) count);
            assertEquals(0L, (long) sortedKeys.size());
        } catch (IOException ex) {
            fail(ex.getMessage());
        }
    }

    @Test
    public void testLastPrevWithIndex() {
        try {
            Set<Double> sortedKeys = new TreeSet<Double>(new Comparator<Double>() {
                public int compare(Double o1, Double o2) {
                    return Double.compare(o1, o2) * -1;
                }
            });
            sortedKeys.addAll(insertRandom("Key_", SIZE));
            insertRandom("A", SIZE);
            insertRandom("Z", SIZE);
            assertEquals((long) SIZE * 3, db.size());

            Cu c = Cu.alloc();
            c.append("Key_");
            int o = c.len;
            // The backward counterpart of the prefixed walk: last(c, o) must land on the largest
            // Key_ entry, not on a Z entry that follows it.
            db.last(c, o);
            Double expected = sortedKeys.iterator().next();
            double key = c.doubleAt(c.skipString(0));
            assertEquals(key, expected.doubleValue(), 0d);
            sortedKeys.remove(key);
            int count = 1;
            while (db.prev(c, o)) {
                expected = sortedKeys.iterator().next();
                key = c.doubleAt(c.skipString(0));
                assertEquals(key, expected.doubleValue(), 0d);
                sortedKeys.remove(key);
                count++;
            }
            assertEquals((long) SIZE, (long) count);
            assertEquals(0L, (long) sortedKeys.size());
        } catch (IOException ex) {
            fail(ex.getMessage());
        }
    }

    @Test
    public void testIterator() {
        try {
            Set<Double> keys = insertRandom("Key_", SIZE);
            insertRandom("A", SIZE);
            insertRandom("Z", SIZE);
            assertEquals((long) SIZE * 3, db.size());
            
            Cu c = Cu.alloc();
            c.append("Key_");
            int o = c.len;
            // The iterator receives the same prefix cursor and length, and the test expects it to
            // yield exactly the Key_ entries in some order, checked by removal from the set.
            Iterator<Cu> i = db.iterator(c, o);
            int count = 0;
            while (i.hasNext()) {
                c = i.next();
                double key = c.doubleAt(c.skipString(0));
                // Removing each key as it appears makes a repeated entry fail the contains check
                // on its second appearance.
                assertTrue(keys.contains(new Double(key)));
                keys.remove(key);
                count++;
            }
            assertEquals((long) SIZE, (long) count);
            assertTrue(keys.isEmpty());
        } catch (IOException ex) {
            fail(ex.getMessage());
        }
    }

    @Test
    public void testUpdate() {
        try {
            Set<Double> keys = insertRandom("Key_", SIZE);
            Cu c = Cu.alloc();
            for (double key : keys) {
                c.clear().append("Key_").append(key);
                assertTrue(db.exists(c));
                // o marks the end of the existing key. The test appends a string and passes that
                // length to update, and the scan below expects every entry to carry "update" after
                // its double.
                int o = c.len;
                c.append("update");
                db.update(c, o);
            }
            c.clear().append("Key_");
            int o = c.len;
            Iterator<Cu> i = db.iterator(c, o);
            int count = 0;
            while (i.hasNext()) {
                c = i.next();
                // The updated layout is prefix, double, then the added string, so two skips reach
                // the string.
                o = c.skipString(0);
                double key = c.doubleAt(o);
                assertTrue(keys.contains(new Double(key)));
                keys.remove(key);
                String update = c.stringAt(c.skipDouble(o));
                assertEquals("update", update);
                count++;
            }
            assertEquals((long) SIZE, (long) count);
            assertTrue(keys.isEmpty());
        } catch (IOException ex) {
            fail(ex.getMessage());
        }
    }

    /**
     * Elements read back from a cursor: a string given to the constructor, a long read as int, a
     * weighted double skipped before the next value, and equal cursors as hash keys.
     */
    @Test
    public void testCuElements() throws Exception {
        assertEquals("abc", new Cu("abc").stringAt(0));
        assertEquals(5, Cu.alloc().append(5L).intAt(0));

        Cu c = Cu.alloc();
        // A weighted double is encoded first, so skipValue from offset 0 must step over it whole
        // to land on the following "next".
        InfinityDBHelper.encodeValue(new WeightedDouble(2.5, 3), c);
        InfinityDBHelper.encodeValue("next", c);
        assertEquals("next", InfinityDBHelper.decodeValue(null, c, InfinityDBHelper.skipValue(c, 0)));

        Set<Cu> keys = new HashSet<Cu>();
        keys.add(Cu.alloc().append("a"));
        assertTrue(keys.contains(Cu.alloc().append("a")));
    }

    @Test
    public void testConcurrent() {
        try {
            // A tenth of SIZE keeps the concurrent scans short while still spanning many nodes.
            insertRandom("Key_", SIZE / 10);
            List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();
            // Three readers scan the tree at once, each with its own cursor; starting from an
            // empty cursor, next walks every entry.
            for (int n = 0; n < 3; n++) {
                Callable<Void> c = new Callable<Void>() {
                    public Void call() throws Exception {
                        Cu c = Cu.alloc();
                        while (db.next(c)) {
                        }
                        return null;
                    }
                };
                tasks.add(c);
            }
            ExecutorService service = Executors.newCachedThreadPool();
            try {
                // invokeAll waits for all tasks to finish. get rethrows any task failure wrapped
                // in an ExecutionException, which the catch below turns into a test failure.
                for (Future<Void> f : service.invokeAll(tasks)) {
                    f.get();
                }
            } finally {
                // Shutdown runs in finally so the pool's threads are released even when a task
                // fails.
                service.shutdown();
            }
        } catch (Exception ex) {
            fail(ex.getMessage());
        }
    }

    /**
     * Inserts up to size entries, each the prefix followed by a random double, through fastInsert,
     * and returns the doubles used. One cursor is cleared and reused for every insert.
     */
    private Set<Double> insertRandom(String prefix, int size) throws IOException {
        Set<Double> keys = new HashSet<Double>();
        Cu c = Cu.alloc();
        for (int n = 0; n < size; n++) {
            double key = Math.random();
            // A repeated random value is skipped without retry, so the returned set holds exactly
            // the keys that were inserted and each is distinct.
            if (!keys.contains(key)) {
                keys.add(key);
                c.clear().append(prefix).append(key);
                db.fastInsert(c);
            }
        }
        return keys;
    }

}
