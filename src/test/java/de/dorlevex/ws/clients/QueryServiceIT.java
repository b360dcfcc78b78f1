/*
 * Drives the query service over SOAP against the running server's "sample" model. The class setup
 * opens an admin manager session through the licence client and hands its cookies to the query
 * client, then starts the model synchronously before any test. The tests cover the model life
 * cycle and stores, metadata, key and value calculation with write-back, and database browsing
 * through the DATABASE descriptor. They also cover the server log and processes. waitForStores and
 * model search the model information that getModelInfoExt and listModels return.
 */
package de.dorlevex.ws.clients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dorlevex.RunningServer;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.data.ColumnInfo;
import de.dorlevex.ws.data.CubeInfo;
import de.dorlevex.ws.data.DimensionInfo;
import de.dorlevex.ws.data.FunctionInfo;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.data.LogEntry;
import de.dorlevex.ws.data.ModelInfo;
import de.dorlevex.ws.data.ProcessInfo;
import de.dorlevex.ws.data.Row;
import de.dorlevex.ws.data.TableInfo;
import de.dorlevex.ws.data.ValueResult;
import de.dorlevex.xml.data.query.MultiplequeryType;
import de.dorlevex.xml.data.query.QueryType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.util.XMLHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The query service through its SOAP client against the running server and the sample model.
 */
public class QueryServiceIT {

	/** The sample model's &lt;database&gt;, with the schema names to browse. */
	private static final String DATABASE = "<database name=\"sales\" driver=\"org.h2.Driver\""
			+ " url=\"jdbc:h2:./server/db/iolap;AUTO_SERVER=TRUE\" user=\"sa\" password=\"\" schema=\"PUBLIC\""
			+ " schemaNames=\"PUBLIC\" tableTypes=\"BASE TABLE,VIEW\"/>";

	/**
	 * Coordinates of one fact cell as Name:Key pairs. calculation writes this cell and reads it
	 * back from SALES row 1, where its value must start and end at 100.
	 */
	private static final String CELL = "Fact:Amount;Region:North;Product:Desktop;Year:2011;";

	private static String url;
	private static LicenseServiceImpl licenseService;
	private static QueryServiceImpl query;

	@BeforeClass
	public static void startSession() throws Exception {
		url = RunningServer.ensureStarted();
		licenseService = new LicenseServiceImpl(url, "admin", "admin");
		licenseService.startSessionExt(3, "en_US", false, 310);
		// Sharing the licence client's cookies puts the query calls inside its already-started
		// session.
		query = new QueryServiceImpl(url, "admin", "admin", licenseService.getCookies());
		query.startModelSync("sample");
	}

	@AfterClass
	public static void endSession() throws Exception {
		licenseService.endSession();
	}

	@Test
	public void productInfo() throws Exception {
		query.ping();
		query.keepAlive();
		assertEquals("dorleVex Server", query.getProduct());
		assertEquals("3.1", query.getVersion());
		assertEquals(3071, query.getBuild());
	}

	@Test
	public void modelLifeCycleCachesAndStores() throws Exception {
		assertEquals(ModelInfo.STATE_ONLINE, model(query.listModels(), "sample").state);
		assertNull(query.getGlobalFilter("sample"));
		// a temporary copy of the model is checked, made productive (no new dimension files) and deleted
		String xml = new String(new RepositoryServiceImpl(url, "admin", "admin", licenseService.getCookies())
				.loadResource("sample.config"), "UTF-8");
		// "sample~it" is a temporary copy built from the stored configuration. Only temporary
		// models may be created this way, as the refused call on "sample" below shows.
		query.checkModel("sample~it", xml);
		assertEquals(ModelInfo.STATE_ONLINE, model(query.listModels(), "sample~it").state);
		assertEquals(0, query.makeModelProductive("sample~it"));
		query.deletePersistentData("sample~it");
		assertNull(model(query.listModels(), "sample~it"));
		try {
			query.checkModel("sample", xml);
			fail();
		} catch (SOAPException e) {
			assertEquals("Adhoc-creation only allowed for temporary models", e.getMessage());
		}
		query.clearCaches("sample");
		query.clearCache("sample", "Region");
		query.clearStore("sample", "sales_store");
		query.clearStores("sample");
		query.validateStore("sample", "sales_store");
		assertEquals(0, query.getStoreLog("sample", "sales_store").length);
		// Rebuilds run in the background, so waitForStores blocks until no cube reports building
		// before the next step.
		query.rebuildStore("sample", new String[] { "sales_store" });
		waitForStores();
		query.rebuildStores("sample");
		waitForStores();
		query.rebuildDimension("sample", "Region");
		query.rebuildModel("sample");
		query.stopModel("sample");
		query.startModel("sample");
		// startModel returns before the model is online, so the state is polled up to 60 times at
		// 500 ms, at most 30 seconds. startModelSync then covers the case where polling ran out.
		for (int n = 0; n < 60 && model(query.listModels(), "sample").state != ModelInfo.STATE_ONLINE; n++) {
			Thread.sleep(500);
		}
		query.startModelSync("sample");
		waitForStores();
		ModelInfo info = query.getModelInfoExt("sample", false);
		assertEquals(ModelInfo.STATE_ONLINE, info.state);
		CubeInfo store = null;
		for (CubeInfo cube : info.cubeInfos) {
			// This keeps the last cube named sales_store; if none matches, store stays null and
			// the next line throws NullPointerException.
			store = cube.name.equals("sales_store") ? cube : store;
		}
		assertEquals("Store", store.type);
		assertTrue(store.offlineAvailable);
		// An empty filter with the bare fact expression must give 1340.0 once all rebuilds are
		// done.
		assertEquals("1340.0", query.calcValues(null, "sample", "", new String[] { "[Fact:Amount]" }, 10)[0].values[0]);
	}

	@Test
	public void metadata() throws Exception {
		DimensionInfo[] dimensions = query.listDimensions("sample");
		List<String> names = new ArrayList<String>();
		for (DimensionInfo dimension : dimensions) {
			names.add(dimension.name);
		}
		assertEquals(Arrays.asList("Product", "Region", "Year"), names);
		// Index 1 is Region, going by the name order asserted above.
		assertEquals("All regions", dimensions[1].rootKey.id);
		assertEquals("Area", dimensions[1].levels[1].name);
		assertEquals("CUBE", query.getExpressionInfo("sample", "[Fact:Amount, Region:North]").function);
		FunctionInfo sum = null;
		for (FunctionInfo function : query.listFunctions("sample")) {
			if (function.name.equals("SUM")) {
				sum = function;
			}
		}
		assertEquals("Math", sum.group);
	}

	@Test
	public void calculation() throws Exception {
		KeyInfo[] keys = query.calcKeys(null, "sample", "", "CHILDREN(FIND(Region,'Europe'))", 10);
		assertEquals("North", keys[0].id);
		assertEquals("Europe", keys[0].parentid);
		assertEquals(2, keys.length);
		// The text expression is evaluated once per key, so the second child gets "SOUTH".
		assertEquals("SOUTH", query.calcKeysWithText(null, "sample", "", "CHILDREN(FIND(Region,'Europe'))",
				"TOUPPER('south')", 10)[1].text);
		ValueResult[] values = query.calcValues(null, "sample", "Year=2011", new String[] { "[Fact:Amount, Region:North]",
				"SUM([Fact:Amount, FAMILY(FIND(Product,'Laptop'))])" }, 10);
		assertEquals("300.0", values[0].values[0]);
		assertEquals("200.0", values[1].values[0]);
		// a search pattern holding a quote is taken as text
		values = query.calcValues(null, "sample", "Region=North&Region_PATTERN=O'N*", new String[] { "COUNT(FILTERKEYS())" }, 10);
		assertEquals(1, values.length);
		// write-back into the H2 fact table, then back to the old value
		try {
			// setValue returns the stored value with two decimals, while sqlQuery returns it as a
			// double. Row 0 of sqlQuery holds the column names, so [1] is the first data row.
			assertEquals("111.00", query.setValue(null, "sample", CELL, "111"));
			assertEquals("111.0", query.sqlQuery(DATABASE, "SELECT AMOUNT FROM SALES WHERE ID = 1", 10)[1].data[0]);
		} finally {
			// The cell is restored in finally, so a failed assertion still leaves the fact table
			// as the other tests and later runs expect.
			query.setValue(null, "sample", CELL, "100");
		}
		assertEquals("100.0", query.sqlQuery(DATABASE, "SELECT AMOUNT FROM SALES WHERE ID = 1", 10)[1].data[0]);
		// the sample report: rows Hardware{Desktop, Laptop, Total}, Software{Office, Total}; columns Asia, Europe
		MultiplequeryType report = XMLHelper.unmarshal(
				new RepositoryServiceImpl(url, "admin", "admin", licenseService.getCookies()).loadResource("sales.query"),
				MultiplequeryType.class);
		// The report file wraps several queries; the first content of its top block is the query
		// sent to calcQuery.
		String queryXml = XMLHelper.marshalToString((QueryType) report.findTopBlock().getContent().get(0));
		ResultType result = XMLHelper.unmarshal(
				query.calcQuery(null, "sample", "sales.query", queryXml, "", "/"), ResultType.class);
		String table = XMLHelper.marshalToString(result);
		// The "Total" header cell must be followed directly by the value 550 and its display form.
		assertTrue(table, table.contains("raw=\"Total\" type=\"string\" header=\"true\"/><value raw=\"550\" display=\"550.00\""));
		String bookmark = query.buildBookmarkString("sample", "page?Region=North&x=1");
		// buildBookmarkString moves Region behind the other parameter, and rebuildBookmarkString
		// restores the original order.
		assertEquals("page?x=1&Region=North", bookmark);
		assertEquals("page?Region=North&x=1", query.rebuildBookmarkString("sample", bookmark));
		// The returned id is the handle that getCachedQueryString takes, the same lookup the chart
		// servlet makes for its requestcache parameter.
		long id = query.cacheQueryString("Region=South");
		assertEquals("Region=South", query.getCachedQueryString(id));
	}

	@Test
	public void databaseBrowsing() throws Exception {
		assertArrayEquals(new String[] { "java:comp/env/jdbc/iolap" }, query.listDatasources());
		assertArrayEquals(new String[] { "IOLAP" }, query.listCatalogs(DATABASE));
		assertArrayEquals(new String[] { "PUBLIC" }, query.listSchemas(DATABASE));
		List<String> tables = new ArrayList<String>();
		for (TableInfo table : query.listTableInfos(DATABASE, "PUBLIC")) {
			tables.add(table.getName());
		}
		assertTrue(tables.toString(), tables.containsAll(Arrays.asList("PRODUCTS", "REGIONS", "SALES", "USERS")));
		ColumnInfo[] columns = query.listColumnInfos(DATABASE, "SALES");
		assertEquals("AMOUNT", columns[0].name);
		assertEquals("DOUBLE", columns[0].type);
		// the sample tables declare no foreign keys
		assertEquals(0, query.listLinksWithTables(DATABASE, new String[] { "SALES", "REGIONS" }).length);
		Row[] rows = query.sqlQuery(DATABASE, "SELECT REGION, AREA FROM REGIONS ORDER BY REGION", 10);
		assertArrayEquals(new String[] { "REGION", "AREA" }, rows[0].data);
		assertArrayEquals(new String[] { "East", "Asia" }, rows[1].data);
		// The result is the header row plus three regions, with East sorting first.
		assertEquals(4, rows.length);
		query.checkSQLExpression(DATABASE, "SALES.AMOUNT", false);
		try {
			// An unknown column is reported as a SOAPException whose message names the column.
			query.checkSQLExpression(DATABASE, "SALES.NOSUCH", false);
			fail();
		} catch (SOAPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unknown column 'NOSUCH'"));
		}
		query.clearDatabaseCache(DATABASE);
	}

	@Test
	public void serverLog() throws Exception {
		// The listener is created before logging, so the message below is delivered to it.
		long listener = query.createLogListener(3, true);
		long id = query.logMessage(-1, 3, "Message from QueryServiceIT");
		query.logEvent(10000, "sample", "QueryServiceIT", "event", 5, null);
		LogEntry found = null;
		// Entries arrive in batches, and reading continues until an empty batch. Any entry whose
		// id matches the one logMessage returned is kept.
		for (LogEntry[] entries = query.getLogEntries(listener); entries.length > 0; entries = query.getLogEntries(listener)) {
			for (LogEntry entry : entries) {
				found = entry.id.equals(Long.toString(id)) ? entry : found;
			}
		}
		assertEquals("Message from QueryServiceIT", found.message);
		assertEquals("INFO", found.serverity);
		query.destroyLogListener(listener);
		query.logMessage(-1, 3, "after");
		// A destroyed listener returns no entries, even for messages logged after it was
		// destroyed.
		assertEquals(0, query.getLogEntries(listener).length);
	}

	@Test
	public void processesAndTasks() throws Exception {
		String id = query.startProcess("QueryServiceIT process");
		// startProcessWithID returns the id it was given, while startProcess returns the one the
		// server generated.
		assertEquals("it-process", query.startProcessWithID("QueryServiceIT second", "it-process"));
		assertTrue(query.countProcesses() >= 2000);
		ProcessInfo[] processes = query.listProcesses(new String[] { id, "it-process", "none" });
		assertEquals("QueryServiceIT process", processes[0].query);
		assertEquals("admin", processes[0].user);
		assertEquals(300000, processes[1].timeout);
		// listProcesses gives one slot per requested id, null where no such process exists; after
		// stop and kill, both slots are null.
		assertNull(processes[2]);
		query.stopProcess(id);
		query.killProcess("it-process");
		assertArrayEquals(new ProcessInfo[2], query.listProcesses(new String[] { id, "it-process" }));
		assertNotNull(query.listTasks());
		// Killing task -1 must not throw.
		query.killTask(-1);
		assertTrue(Arrays.toString(query.listThreads()).contains("main ("));
		assertTrue(query.listConnectionPools()[0].startsWith("sales\n"));
		assertTrue(Arrays.toString(query.listDatabaseFiles()).contains("sales_store."));
	}

	private static void waitForStores() throws Exception {
		// Polls every 500 ms for at most 120 rounds, one minute in all, and fails if any cube of
		// the model is still building.
		for (int n = 0; n < 120; n++) {
			boolean building = false;
			for (CubeInfo cube : query.getModelInfoExt("sample", false).cubeInfos) {
				building |= cube.building;
			}
			if (!building) {
				return;
			}
			Thread.sleep(500);
		}
		fail("stores still building");
	}

	/**
	 * Linear lookup by name; returns null when the model is absent, as after deletePersistentData.
	 */
	private static ModelInfo model(ModelInfo[] models, String name) {
		for (ModelInfo model : models) {
			if (model.name.equals(name)) {
				return model;
			}
		}
		return null;
	}
}
