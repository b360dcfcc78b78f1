/*
 * Calls rebuildStores on the inherited test model; passes if it returns without throwing.
 */
package de.dorlevex.server.test.store;

import de.dorlevex.server.test.BasicTestImpl;

import org.junit.Test;

public class BuildStoreTest extends BasicTestImpl {

	@Test
	public void testRebuildStores() {
		model.rebuildStores();
	}
	
}
