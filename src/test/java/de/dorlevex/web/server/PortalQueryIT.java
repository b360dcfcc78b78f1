/*
 * Integration tests of login, logging and report calculation over GWT-RPC on the running server,
 * with the sample model and sales.query. Each test first opens an admin session and starts the
 * sample model, so every query call can resolve "sample". The session is ended after each test
 * through the kept sessionVersion. The expected numbers come from the sample data: North's amount
 * is 470.0 and the total is 1340.0.
 */
package de.dorlevex.web.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dorlevex.RunningServer;
import de.dorlevex.web.client.portal.service.portal.GWTServerInfo;
import de.dorlevex.web.client.portal.service.portal.PortalService;
import de.dorlevex.web.client.portal.service.query.HtmlTableInfo;
import de.dorlevex.web.client.portal.service.query.QueryService;
import de.dorlevex.web.client.portal.service.query.ReportTitleInfo;
import de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService;
import de.dorlevex.web.client.portal.service.repository.QueryInfo;
import de.dorlevex.web.client.portal.service.repository.RepositoryService;
import de.dorlevex.ws.data.ExpressionInfo;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.data.LogEntry;
import de.dorlevex.xml.data.query.CommentType;
import de.dorlevex.xml.data.result.BlockType;
import de.dorlevex.xml.data.result.MultipleresultType;
import de.dorlevex.xml.data.result.RtextType;
import de.dorlevex.xml.util.XMLHelper;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The portal's login, log and report jobs over GWT-RPC on the running server, on the sample model and
 * the sample report sales.query.
 */
public class PortalQueryIT {

	/**
	 * Opened per test on the URL from RunningServer.ensureStarted; every call below runs in the
	 * admin session it holds.
	 */
	GwtRpcClient rpc;
	private GWTServerInfo info;

	@Before
	public void login() throws Exception {
		rpc = new GwtRpcClient(RunningServer.ensureStarted());
		info = (GWTServerInfo) rpc.call("PortalService", PortalService.class, "startSession", "admin", "admin", true, false);
		// Starting the model here lets each test query "sample" without starting it itself; the
		// array is cast to Object so it arrives as one argument.
		rpc.call("QueryEditorService", QueryEditorService.class, "startModels", (Object) new String[] { "sample" });
	}

	@After
	public void logout() throws Exception {
		if (info != null)
			rpc.call("PortalService", PortalService.class, "endSession", true, info.sessionVersion);
	}

	@Test
	public void sessionAndLogs() throws Exception {
		assertTrue(info.isLoggedIn && info.isAdmin);
		assertEquals("admin", info.userName);
		// The server info already holds the root folder title, the stylesheet and the admin's
		// bookmarks, whose first entry is /sales.query.
		assertEquals("Reports", info.rootFolder.title);
		assertEquals("stylesheets/portal.css", info.stylesheet);
		assertEquals("/sales.query", info.bookmarks[0].url);
		// A second request on the same client sees the same session id.
		GWTServerInfo again = (GWTServerInfo) rpc.call("PortalService", PortalService.class, "getServerInfo");
		assertEquals(info.sessionId, again.sessionId);
		rpc.call("PortalService", PortalService.class, "keepAlive");

		// The returned id is what getNextLogEntries and removeLogListener take; the listener is
		// removed once the client's own message has been seen.
		long listener = (Long) rpc.call("PortalService", PortalService.class, "createLogListener", 3, true);
		rpc.call("PortalService", PortalService.class, "log", new LogRecord(Level.INFO, "client says hello"));
		LogEntry[] entries = (LogEntry[]) rpc.call("PortalService", PortalService.class, "getNextLogEntries", listener);
		assertTrue(Arrays.stream(entries).anyMatch(e -> "client says hello".equals(e.message)));
		rpc.call("PortalService", PortalService.class, "removeLogListener", listener);

		// A separate client without a session: a wrong password makes startSession fail, and the
		// RpcException message names GWTException.
		GwtRpcClient stranger = new GwtRpcClient(RunningServer.URL);
		try {
			stranger.call("PortalService", PortalService.class, "startSession", "admin", "wrong", true, false);
			fail();
		} catch (GwtRpcClient.RpcException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("GWTException"));
		}
	}

	@Test
	public void reportOutlineTableCommentAndTitle() throws Exception {
		QueryInfo query = (QueryInfo) rpc.call("RepositoryService", RepositoryService.class, "loadQuery", "/sales.query");
		// The outline names its model as "/sample"; its first block is what the table and comment
		// calls below work on.
		MultipleresultType outline = (MultipleresultType) rpc.call("QueryService", QueryService.class, "calcQueryOutline", "/",
				"sales.query", query.resultQuery, "", false);
		assertEquals("/sample", outline.model);
		assertEquals("Sales by product and area", outline.title);
		BlockType block = (BlockType) outline.getContent().get(0);

		de.dorlevex.xml.data.query.BlockType source = query.resultQuery.findTopBlock();
		String sourceXml = XMLHelper.marshalToString(source);
		// The table is written to a result file whose name begins with "~result"; it is then
		// fetched over HTTP.
		HtmlTableInfo table = (HtmlTableInfo) rpc.call("QueryService", QueryService.class, "calcTableXML", 1, "/",
				"sales.query", block, sourceXml, "", false, "Mozilla/5.0");
		assertTrue(table.filename, table.filename.startsWith("~result"));
		String[] html = rpc.get("/" + table.filename);
		assertEquals("200", html[0]);
		// The Laptop row shows its two values with two decimals, 400.00 and 200.00.
		assertTrue(html[1], html[1].contains("<th>Laptop</th><td>400.00</td><td>200.00</td>"));
		// The result file can be fetched only once; a second GET must not return 200.
		assertTrue("served once", !"200".equals(rpc.get("/" + table.filename)[0]));

		// A comment with a formula is added to the source block, and calcCommentXML evaluates it
		// against the block: "Total " joined with the amount 1340.0.
		source.getContent().add(XMLHelper.unmarshal("<comment formula=\"'Total ' + [Fact:Amount]\"/>", CommentType.class));
		RtextType text = (RtextType) rpc.call("QueryService", QueryService.class, "calcCommentXML", block,
				XMLHelper.marshalToString(source), "");
		assertEquals("Total 1340.0", text.value);

		// The title formula joins "Sales " with North's amount, which gives "Sales 470.0", the
		// same value calcValues returns below; the measured title size must be positive.
		ReportTitleInfo title = (ReportTitleInfo) rpc.call("QueryService", QueryService.class, "calcReportTitle", "sample",
				"'Arial'", "16", "'Sales ' + [Fact:Amount, Region:North]", null, "");
		assertEquals("Sales 470.0", title.title);
		assertTrue(title.titleWidth > 0 && title.titleHeight > 0);
	}

	@Test
	public void cellInfoValuesKeysSuggestionsAndBookmark() throws Exception {
		// A key expression gives its return dimension; for an expression that is not a key, here
		// the string 'text', the error message carries the given "no key" text.
		ExpressionInfo expression = (ExpressionInfo) rpc.call("QueryService", QueryService.class, "getExpressionInfo", "sample",
				"CHILDREN(Region:'All regions')", ExpressionInfo.TYPE_KEY, "no key");
		assertEquals("Region", expression.returnDimension);
		try {
			rpc.call("QueryService", QueryService.class, "getExpressionInfo", "sample", "'text'", ExpressionInfo.TYPE_KEY, "no key");
			fail();
		} catch (GwtRpcClient.RpcException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no key"));
		}
		// One row of results comes back for each expression; North's amount gives ["470.0"].
		String[][] values = (String[][]) rpc.call("QueryService", QueryService.class, "calcValues", "sample",
				(Object) new String[] { "[Fact:Amount, Region:North]" });
		assertArrayEquals(new String[] { "470.0" }, values[0]);

		// One row of keys comes back for each expression; the children of 'All products' belong to
		// dimension Product.
		KeyInfo[][] keys = (KeyInfo[][]) rpc.call("QueryService", QueryService.class, "calcKeys", "sample", "",
				new String[] { "CHILDREN(Product:'All products')" }, null);
		assertTrue(keys[0].length > 0);
		assertEquals("Product", keys[0][0].dimension);

		// Typing "lap" suggests Laptop; the entry at index 2 marks the match with <b>. Input
		// holding a quote, "o'neil", gives no suggestions.
		String[][] suggestions = (String[][]) rpc.call("QueryService", QueryService.class, "calcSuggestions", "sample", "",
				"FAMILY(Product:'All products')", null, null, "lap", 10, false);
		assertTrue(Arrays.asList(suggestions[0]).contains("Laptop"));
		assertTrue(suggestions[2][0], suggestions[2][0].contains("<b>"));
		suggestions = (String[][]) rpc.call("QueryService", QueryService.class, "calcSuggestions", "sample", "",
				"FAMILY(Product:'All products')", null, null, "o'neil", 10, false);
		assertEquals(0, suggestions[0].length);

		String bookmark = (String) rpc.call("QueryService", QueryService.class, "buildBookmarkString", "sample", "Region=North");
		assertNotNull(bookmark);

		// write-back of the value the cell holds (leaves the sample data as it is)
		String written = (String) rpc.call("QueryService", QueryService.class, "setValue", "sample",
				"Fact:Amount;Region:North;Product:Laptop;Year:2011", "200");
		// The value written back is returned formatted as the cell shows it: "200" comes back as
		// "200.00".
		assertEquals("200.00", written);
	}
}
