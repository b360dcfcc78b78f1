/*
 * Shares one sample model loaded through SampleData. Each test evaluates expression text with
 * SampleData.values and uses its first value. The tests cover sums over dimensions, a rebuild of
 * the offline store sales_store, and a parse failure.
 */
package de.dorlevex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dorlevex.server.expression.ParseException;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.offline.OfflineCube;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine loads the sample model from H2, answers sums through the matrix, rebuilds its store
 * and reports syntax errors.
 */
public class EngineTest {

	private static Model model;

	@BeforeClass
	public static void start() throws Exception {
		model = SampleData.loadSampleModel();
	}

	/**
	 * Returns only the first value; an expression that yields nothing fails here with an index
	 * error.
	 */
	private Object value(String text) throws Exception {
		return SampleData.values(model, text).get(0);
	}

	@Test
	public void modelIsOnlineAndAnswersSums() throws Exception {
		assertEquals(Model.STATE_ONLINE, model.getState());
		assertEquals(1340.0, ((Number) value("[Fact:Amount]")).doubleValue(), 1e-9);
		assertEquals(470.0, ((Number) value("[Fact:Amount, Region:North]")).doubleValue(), 1e-9);
		// Europe's 790 is North 470 plus South 320, the South value checked again after the
		// rebuild.
		assertEquals(790.0, ((Number) value("[Fact:Amount, Region:Europe]")).doubleValue(), 1e-9);
		assertEquals(2.0, ((Number) value("[Fact:Quantity, Product:Desktop, Year:2011]")).doubleValue(), 1e-9);
		assertEquals(600.0, ((Number) value("SUM([Fact:Amount, FAMILY(FIND(Product, 'Laptop')) ])")).doubleValue(), 1e-9);
	}

	@Test
	public void rebuiltStoreGivesTheSameSums() throws Exception {
		OfflineCube store = (OfflineCube) model.getCube("sales_store");
		model.rebuildStore(Collections.singletonList("sales_store"));
		// The task switches the model to SYNC while it builds and back to ONLINE when done
		for (int n = 0; n < 100 && model.getState() == Model.STATE_ONLINE && !store.isBuilding(); n++) {
			Thread.sleep(50);
		}
		for (int n = 0; n < 600 && !SampleData.isReady(model); n++) {
			Thread.sleep(100);
		}
		assertEquals(null, store.getLastErrorMessage());
		assertTrue(store.countEntries() > 0);
		assertEquals(320.0, ((Number) value("[Fact:Amount, Region:South]")).doubleValue(), 1e-9);
	}

	@Test
	public void syntaxErrorIsReported() throws Exception {
		try {
			value("[Fact:Amount, ");
			fail();
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().length() > 0);
		}
	}
}
