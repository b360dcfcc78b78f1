/*
 * Integration tests that drive the running portal server as the admin user, mostly through GWT-RPC
 * calls made with a GwtRpcClient and partly through plain HTTP GETs. Before each test a session is
 * opened with PortalService.startSession and the returned server info is kept. After each test
 * that session is ended, unless info has been cleared. Each test creates its own folders,
 * expressions, bookmarks or users and removes them in finally blocks, so later tests and runs
 * start from the sample repository again.
 */
package de.dorlevex.web.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dorlevex.RunningServer;
import de.dorlevex.web.client.portal.service.calendar.CalendarService;
import de.dorlevex.web.client.portal.service.calendar.DatesInfo;
import de.dorlevex.web.client.portal.service.calendar.WeeksInfo;
import de.dorlevex.web.client.portal.service.portal.GWTServerInfo;
import de.dorlevex.web.client.portal.service.portal.PortalService;
import de.dorlevex.web.client.portal.service.query.GWTExpression;
import de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService;
import de.dorlevex.web.client.portal.service.repository.GWTFileInfo;
import de.dorlevex.web.client.portal.service.repository.QueryInfo;
import de.dorlevex.web.client.portal.service.repository.RepositoryService;
import de.dorlevex.web.client.portal.service.user.UserService;
import de.dorlevex.webprofiler.shared.CPUInfo;
import de.dorlevex.webprofiler.shared.MeasuresInfo;
import de.dorlevex.webprofiler.shared.ProfilerService;
import de.dorlevex.webprofiler.shared.SystemInfo;
import de.dorlevex.webprofiler.shared.ThreadInfos;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.data.LicenseInfo;
import de.dorlevex.ws.data.ModelInfo;
import de.dorlevex.ws.data.ProcessInfo;
import de.dorlevex.ws.data.RoleInfo;
import de.dorlevex.ws.data.SessionInfo;
import de.dorlevex.ws.data.UserInfo;
import de.dorlevex.xml.data.bookmark.BookmarkType;
import de.dorlevex.xml.data.info.InfoType;
import de.dorlevex.xml.data.query.MultiplequeryType;
import de.dorlevex.xml.util.XMLHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The portal's admin, editor, repository, user, calendar and profiler services over GWT-RPC, and the
 * plain servlets, on the running server.
 */
public class PortalAdminIT {

	/**
	 * One client per test, bound to the URL returned by RunningServer.ensureStarted; every call of
	 * a test goes through it and so runs in the session opened by login.
	 */
	private GwtRpcClient rpc;
	/**
	 * Result of startSession; its sessionVersion is what endSession is given, and null means there
	 * is no session left to end.
	 */
	private GWTServerInfo info;

	@Before
	public void login() throws Exception {
		rpc = new GwtRpcClient(RunningServer.ensureStarted());
		info = (GWTServerInfo) rpc.call("PortalService", PortalService.class, "startSession", "admin", "admin", true, false);
	}

	@After
	public void logout() throws Exception {
		// The servlet test ends the session itself and sets info to null, so this guard keeps
		// endSession from running a second time.
		if (info != null)
			rpc.call("PortalService", PortalService.class, "endSession", true, info.sessionVersion);
	}

	/**
	 * Binds the service name to its interface so tests pass only the method name and arguments;
	 * the vararg array is handed on as the call's argument list.
	 */
	private Object editor(String method, Object... args) throws Exception {
		return rpc.call("QueryEditorService", QueryEditorService.class, method, args);
	}

	private Object repository(String method, Object... args) throws Exception {
		return rpc.call("RepositoryService", RepositoryService.class, method, args);
	}

	@Test
	public void modelProcessSessionAndLicenceAdmin() throws Exception {
		// The array is cast to Object so that varargs sees one String[] argument; without the cast
		// it would be spread into separate string arguments. The sample model must be started
		// before it is listed or reported as online.
		editor("startModels", (Object) new String[] { "sample" });
		assertTrue(Arrays.asList((String[]) editor("getModelNames")).contains("sample"));
		ModelInfo[] models = (ModelInfo[]) editor("listModels");
		assertTrue(Arrays.stream(models).anyMatch(m -> m.name.equals("sample")));
		ModelInfo sample = (ModelInfo) editor("getModelInfo", "sample");
		assertEquals(ModelInfo.STATE_ONLINE, sample.state);
		editor("clearAllCaches", (Object) new String[] { "sample" });

		assertNotNull((ProcessInfo[]) editor("listProcesses"));
		SessionInfo[] sessions = (SessionInfo[]) editor("listSessions");
		assertTrue(Arrays.stream(sessions).anyMatch(s -> "admin".equals(s.user)));
		LicenseInfo[] licences = (LicenseInfo[]) editor("listLicenses");
		// The admin session opened in login occupies a seat, so the first licence shows at least
		// one in use.
		assertTrue(licences.length > 0 && licences[0].used > 0);
	}

	@Test
	public void queryEditorHelpersAndExpressionLibrary() throws Exception {
		QueryInfo query = (QueryInfo) repository("loadQuery", "/sales.query");
		// The query's XML is checked to name the sample model, then parsed back and copied, and
		// the copy must marshal to the same XML as the parsed query.
		String xml = (String) editor("multiplequeryToXml", query.resultQuery);
		assertTrue(xml, xml.contains("<multiplequery") && xml.contains("model=\"sample\""));
		MultiplequeryType back = (MultiplequeryType) editor("xmlToMultiplequery", xml);
		assertEquals(query.resultQuery.getTitle(), back.getTitle());
		MultiplequeryType copy = (MultiplequeryType) editor("copyMultipleQuery", back);
		assertEquals(XMLHelper.marshalToString(back), XMLHelper.marshalToString(copy));
		// One property key in gives one translated string out.
		assertEquals(1, ((String[]) editor("translateProperties", (Object) new String[] { "export.page" })).length);

		GWTExpression expression = new GWTExpression();
		expression.name = "north";
		expression.expression = "[Fact:Amount, Region:North]";
		// The expression is stored for the user admin; the finally block removes the whole
		// .expressions folder so the library does not carry over into later runs.
		editor("saveExpression", "admin", expression);
		try {
			GWTExpression[] library = (GWTExpression[]) editor("loadExpressions", "admin");
			assertTrue(Arrays.stream(library).anyMatch(e -> e.name.equals("north") && e.expression.equals(expression.expression)));
			editor("deleteExpressions", "admin", new String[] { "north" });
			library = (GWTExpression[]) editor("loadExpressions", "admin");
			assertTrue(Arrays.stream(library).noneMatch(e -> e.name.equals("north")));
		} finally {
			repository("deleteFolder", ".expressions");
		}
	}

	@Test
	public void repositoryBrowserFilesAndMetadata() throws Exception {
		// Lists the repository root; sales.query must appear with its title Sales and as a file,
		// not a folder.
		GWTFileInfo[] root = (GWTFileInfo[]) repository("listResources", "/", "execute", false, false);
		assertTrue(Arrays.stream(root).anyMatch(f -> f.path.equals("sales.query") && "Sales".equals(f.title) && !f.isFolder));
		assertTrue((Boolean) repository("checkAccess", "/sales.query", "admin"));

		repository("createFolder", "portaltest");
		try {
			// A folder's title comes from its .info resource: once stored, loadFolderInfo returns
			// it and the root listing shows the folder under that title.
			InfoType folderInfo = XMLHelper.unmarshal("<info title=\"Test folder\"/>", InfoType.class);
			repository("storeFolderInfo", "portaltest/.info", folderInfo);
			assertEquals("Test folder", ((InfoType) repository("loadFolderInfo", "portaltest")).getTitle());
			root = (GWTFileInfo[]) repository("listResources", "/", "execute", false, false);
			assertTrue(Arrays.stream(root).anyMatch(f -> f.isFolder && "Test folder".equals(f.title)));

			// a.html is copied to b.html, b.html is renamed to c.html, and a.html is deleted;
			// c.html must still hold the content, and a.html must load as null afterwards.
			repository("storeResource", "portaltest/a.html", "<html>hello</html>");
			repository("copyResource", "portaltest/a.html", "portaltest/b.html");
			repository("renameResource", "portaltest/b.html", "portaltest/c.html");
			assertEquals("<html>hello</html>", repository("loadResourceAsString", "portaltest/c.html"));
			repository("deleteResource", "portaltest/a.html");
			// an upload is taken from the temporary folder, and from nowhere else
			File upload = File.createTempFile("upload", ".html");
			Files.write(upload.toPath(), "<html>up</html>".getBytes(StandardCharsets.UTF_8));
			repository("prepareUpload", upload.getPath(), "portaltest/up.html");
			assertEquals("<html>up</html>", repository("loadResourceAsString", "portaltest/up.html"));
			// prepareUpload moves the temporary file into the repository, so the file no longer
			// exists at its original path.
			assertFalse(upload.exists());
			// A file under target, outside the temporary folder, must be refused with an
			// RpcException.
			File outside = new File("target/upload.html");
			Files.write(outside.toPath(), "<html>out</html>".getBytes(StandardCharsets.UTF_8));
			try {
				repository("prepareUpload", outside.getAbsolutePath(), "portaltest/out.html");
				fail();
			} catch (GwtRpcClient.RpcException e) {
				// The refused file is still in place, so deleting it both cleans up and proves it
				// was not moved.
				assertTrue(outside.delete());
			}
			assertNull(repository("loadResourceAsString", "portaltest/a.html"));
			// The search ignores case: "ALE" matches the title "Sales" of sales.query.
			GWTFileInfo[] found = (GWTFileInfo[]) repository("findResources", "ALE"); // by title
			assertTrue(Arrays.stream(found).anyMatch(f -> f.path.equals("sales.query")));
			GWTFileInfo[] folders = (GWTFileInfo[]) repository("listAllFolders", "admin");
			assertTrue(Arrays.stream(folders).anyMatch(f -> f.path.endsWith("portaltest")));
		} finally {
			// Deletes the folder together with everything still in it (c.html and up.html).
			repository("deleteFolder", "portaltest");
		}

		BookmarkType bookmark = new BookmarkType();
		bookmark.name = "Mine";
		bookmark.type = "query";
		bookmark.url = "/sales.query?Region=North";
		// The array is cast to Object so it reaches saveBookmarks as one argument; the bookmarks
		// are stored for the admin under /.bookmarks/admin.userbookmarks.
		repository("saveBookmarks", (Object) new BookmarkType[] { bookmark });
		try {
			BookmarkType[] bookmarks = (BookmarkType[]) repository("loadBookmarks");
			assertEquals(1, bookmarks.length);
			assertEquals("/sales.query?Region=North", bookmarks[0].url);
		} finally {
			repository("deleteResource", "/.bookmarks/admin.userbookmarks");
		}
		// With the admin's own file deleted, loadBookmarks falls back to a list whose first entry
		// is /sales.query.
		assertEquals("/sales.query", ((BookmarkType[]) repository("loadBookmarks"))[0].url);
	}

	/** The user of that name among those without a group (listUsers takes a group name). */
	private UserInfo findUser(String name) throws Exception {
		// Casting null to Object passes one null argument (no group) instead of a null argument
		// array.
		UserInfo[] users = (UserInfo[]) rpc.call("UserService", UserService.class, "listUsers", (Object) null);
		return Arrays.stream(users).filter(u -> u.name.equals(name)).findFirst().orElse(null);
	}

	@Test
	public void userAdmin() throws Exception {
		UserInfo user = new UserInfo();
		user.name = "portaltest";
		user.password = "secret";
		user.roles = new String[] { "iolapUser" };
		rpc.call("UserService", UserService.class, "addUser", user);
		try {
			assertArrayEquals(new String[] { "iolapUser" }, findUser("portaltest").roles);
			user.roles = new String[] { "iolapPowerUser", "iolapUser" };
			rpc.call("UserService", UserService.class, "updateUser", "portaltest", user);
			// Updating with the same user object replaces its roles, so two roles are returned
			// instead of one.
			assertEquals(2, findUser("portaltest").roles.length);
		} finally {
			rpc.call("UserService", UserService.class, "removeUser", "portaltest");
		}
		// After removal the user no longer appears in the listing.
		assertNull(findUser("portaltest"));
		RoleInfo[] roles = (RoleInfo[]) rpc.call("UserService", UserService.class, "listRoles");
		assertTrue(Arrays.stream(roles).anyMatch(r -> r.name.equals("iolapAdmin")));
	}

	@Test
	public void calendar() throws Exception {
		// Months are counted from zero here: parseDates below returns 2 for "2012-03-04", so month
		// 0 in calcWeeks is January 2012. Day 15 is selected, and the month is laid out as 6 weeks
		// of 7 weekdays.
		WeeksInfo weeks = (WeeksInfo) rpc.call("CalendarService", CalendarService.class, "calcWeeks", 2012, 0, 2012, 0, 15);
		assertEquals(15, weeks.selectedDay);
		assertEquals(6, weeks.displayWeeks.length);
		assertEquals(7, weeks.weekdays.length);
		DatesInfo dates = (DatesInfo) rpc.call("CalendarService", CalendarService.class, "parseDates",
				new String[] { "yyyy-MM-dd" }, "2012-03-04", null);
		assertEquals(2012, dates.years1[0]);
		assertEquals(2, dates.months1[0]);
		assertEquals(4, dates.days1[0]);
		// findDate looks up a key in the sample model, so that model is started first.
		rpc.call("QueryEditorService", QueryEditorService.class, "startModels", (Object) new String[] { "sample" });
		KeyInfo year = (KeyInfo) rpc.call("CalendarService", CalendarService.class, "findDate", "sample", "Year", "yyyy", 2011, 5, 1);
		assertEquals("2011", year.id);
	}

	@Test
	public void profiler() throws Exception {
		Object[] none = {};
		// The empty array is handed over as the argument list itself, so these profiler methods
		// are called with no arguments.
		rpc.call("profiler", ProfilerService.class, "startThreadProfiler", none);
		Thread.sleep(1200); // the timeline image has one pixel per 500 ms
		ThreadInfos threads = (ThreadInfos) rpc.call("profiler", ProfilerService.class, "getThreadInfos", none);
		assertTrue(threads.infos.length > 0);
		// The test reads entry 0 of a GET result as the status code and entry 3 as the content
		// type.
		String[] image = rpc.get("/portal/ThreadImageServlet?height=4");
		assertEquals("200", image[0]);
		assertEquals("image/png", image[3]);
		rpc.call("profiler", ProfilerService.class, "stopThreadProfiler", none);

		rpc.call("profiler", ProfilerService.class, "startCPUProfiler", none);
		Thread.sleep(300);
		// Called with an empty string array and 2; only a non-null result is required.
		CPUInfo[] cpu = (CPUInfo[]) rpc.call("profiler", ProfilerService.class, "getCPUInfo", new String[0], 2);
		assertNotNull(cpu);
		rpc.call("profiler", ProfilerService.class, "stopCPUProfiler", none);

		MeasuresInfo memory = (MeasuresInfo) rpc.call("profiler", ProfilerService.class, "getMemoryInfo", none);
		assertTrue(memory.usedHeap > 0 && memory.threadCount > 0);
		SystemInfo system = (SystemInfo) rpc.call("profiler", ProfilerService.class, "getSystemInfo", none);
		// The server must report the same processor count as the JVM running the test.
		assertEquals(Runtime.getRuntime().availableProcessors(), system.processors);
	}

	@Test
	public void htmlTextDownloadAndLoginServlets() throws Exception {
		// The German page must carry lang="de" and the viewport setting, and no template
		// placeholder starting with "${" may be left unreplaced.
		String[] index = rpc.get("/index.html?__lang=de");
		assertEquals("200", index[0]);
		assertTrue(index[1], index[1].contains("lang=\"de\"") && index[1].contains("width=device-width")
				&& !index[1].contains("${"));
		String[] query = rpc.get("/sales.query");
		assertTrue(query[1], query[0].equals("200") && query[1].contains("<multiplequery"));
		// Requesting a report as .html gives a 303 whose target (entry 2) opens index.html with
		// __path=%2Fsales.query and keeps Region=North.
		String[] redirect = rpc.get("/sales.html?Region=North");
		assertEquals("303", redirect[0]);
		assertTrue(redirect[2], redirect[2].contains("index.html?__path=%2Fsales.query") && redirect[2].contains("Region=North"));
		assertEquals("404", rpc.get("/nothing.html")[0]);

		String[] text = rpc.get("/TextServlet?text=Amount&size=14&color=red");
		assertEquals("image/gif", text[3]);
		// The body must begin with the GIF signature.
		assertTrue(text[1].startsWith("GIF8"));

		String[] download = rpc.get("/DownloadServlet?text=Report&url=https%3A%2F%2Fexample.org%2Fr.pdf");
		// A download page links to the given https url and shows the text; a javascript: url is
		// written as href="#" instead.
		assertTrue(download[1], download[1].contains("href=\"https://example.org/r.pdf\"") && download[1].contains("Report"));
		assertTrue(rpc.get("/DownloadServlet?text=x&url=javascript%3Aalert(1)")[1].contains("href=\"#\""));

		logout(); // the built-in licence has one seat
		// The session has already ended, so info is cleared to keep @After from ending it again.
		info = null;
		// A second client with a session of its own; the server is already running, so its URL is
		// used directly.
		GwtRpcClient browser = new GwtRpcClient(RunningServer.URL);
		// A successful form login answers 303 with a relative target that opens the report named
		// by target.
		String[] login = browser.get("/LoginServlet?j_username=admin&j_password=admin&target=%2Fsales.query");
		assertEquals("303", login[0]);
		assertEquals("index.html?__path=%2Fsales.query", login[2]);
		// The session created by LoginServlet carries over to this client's RPC calls, so it is
		// reported as the admin.
		GWTServerInfo admin = (GWTServerInfo) browser.call("PortalService", PortalService.class, "getServerInfo");
		assertEquals("admin", admin.userName);
		// Ends the servlet login's session so the single seat is free again.
		browser.call("PortalService", PortalService.class, "endSession", true, admin.sessionVersion);
	}
}
