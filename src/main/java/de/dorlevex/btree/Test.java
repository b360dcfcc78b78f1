/*
 * Benchmarks insertion by creating a fresh, timestamp-named file tree and attempting 100,000,000
 * inserts. Nine of every ten iterations build a key from entity 101 and 0 to 49 random ints below
 * 100000, then append the iteration number. Every tenth iteration uses entity 1 followed by the
 * iteration number. Throughput and file size are printed every MOD iterations, and the tree is
 * committed and closed at the end.
 */
package de.dorlevex.btree;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.btree.cursor.EntityClass;

import java.io.IOException;

public class Test {
	
	private static final int size = 100000000;
	private static final int CACHE_SIZE = 512;
	private static final int NODE_SIZE = 4096;
	private static final int MODE = BTreeFactory.MODE_FILE;
	private static final int COMPRESSION = 0;
	private static final double OVERLOAD = 1d;
	private static final int MOD = 100000;
	private static final EntityClass e1 = new EntityClass(1);
	private static final EntityClass e2 = new EntityClass(101);

	public static void main(String[] args) {
		try {	
			String filename = "output/test." + System.currentTimeMillis() + ".db";
			testIOlapBTree(filename);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}

	private static void testIOlapBTree(String filename) throws IOException {
		System.out.println("IOLAP: ");

		long start = System.currentTimeMillis();
		BTree tree = BTreeFactory.create(filename, NODE_SIZE, CACHE_SIZE, MODE, COMPRESSION, OVERLOAD);
		Cu c = new Cu();
		for (int n = 0; n < size; n++) {
			int s;
			int d[];
			if (n % 10 != 0) {
				s = (int) (Math.random() * 50);
				d = new int[s];
				for (int i = 0; i < s; i++) {
					d[i] = (int) (Math.random() * 100000);
				}
				c.clear().append(e2).append(d);
				// Existence is tested on the random prefix before n is appended, so a repeated
				// random array skips the insert. Because continue also skips the progress report,
				// the line for an n that is a multiple of MOD can be missing.
				if (tree.exists(c)) {
					continue;
				}
				c.append(n);
				tree.fastInsert(c);
			} else {
				c.clear().append(e1).append(n);
				if (tree.exists(c)) {
					continue;
				}
				tree.fastInsert(c);
			}
			
			if (n > 0 && n % MOD == 0) {
				long end = System.currentTimeMillis();
				long duration = end - start;
				// ps counts iterations per second over the last MOD iterations, skipped ones
				// included. For example, 2000 ms gives 100000 / 2.0 = 50000.
				double ps = MOD / (duration / 1000d);
				System.out.println(n + ": " + duration + " ms, " + (int) ps + " k/s, " + tree.getFileSize());
				start = end;
			}
		}

		// Pending writes from the fastInsert calls are committed before the file is closed.
		tree.commit();
		tree.close();
	}

}
