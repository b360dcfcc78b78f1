/*
 * Exports sales.query as xls, xlsx, csv, xml, pdf and doc through QueryService and fetches each
 * file by the name the service returns. Each file is then parsed, and the sample numbers must
 * appear in its content. login starts one session for the whole class, starts the model "sample"
 * and loads the query once. logout ends the session only if startSession succeeded. Further tests
 * cover deleting an export file, the PDF preview and mailing a CSV export to a GreenMail SMTP
 * server on the port from the webapp's context.xml.
 */
package de.dorlevex.web.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.dorlevex.RunningServer;
import de.dorlevex.web.client.portal.service.portal.GWTServerInfo;
import de.dorlevex.web.client.portal.service.portal.PortalService;
import de.dorlevex.web.client.portal.service.query.QueryService;
import de.dorlevex.web.client.portal.service.queryeditor.QueryEditorService;
import de.dorlevex.web.client.portal.service.repository.QueryInfo;
import de.dorlevex.web.client.portal.service.repository.RepositoryService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The portal's export, preview and mail jobs over GWT-RPC on the running server, on the sample
 * report sales.query (Amount by product and area: Desktop Asia 150, Europe 520; Laptop Asia 400,
 * Europe 200; Hardware total Asia 550, Europe 720). Each file is fetched as the portal does, from
 * HtmlServlet's /~name, and read back.
 */
public class ExportIT {

	private static GwtRpcClient rpc;
	private static GWTServerInfo info;
	private static QueryInfo query;

	@BeforeClass
	public static void login() throws Exception {
		rpc = new GwtRpcClient(RunningServer.ensureStarted());
		// The returned sessionVersion is needed again by endSession.
		info = (GWTServerInfo) rpc.call("PortalService", PortalService.class, "startSession", "admin", "admin", true, false);
		rpc.call("QueryEditorService", QueryEditorService.class, "startModels", (Object) new String[] { "sample" });
		query = (QueryInfo) rpc.call("RepositoryService", RepositoryService.class, "loadQuery", "/sales.query");
	}

	@AfterClass
	public static void logout() throws Exception {
		// info stays null when startSession failed, and then there is no session to end.
		if (info != null)
			rpc.call("PortalService", PortalService.class, "endSession", true, info.sessionVersion);
	}

	@Test
	public void xls() throws Exception {
		assertCells(export("xls", ".xls"));
	}

	@Test
	public void xlsx() throws Exception {
		assertCells(export("xlsx", ".xlsx"));
	}

	@Test
	public void csv() throws Exception {
		// Splitting on \r?\n accepts either line ending.
		List<String> lines = Arrays.asList(new String(export("csv", ".csv"), StandardCharsets.UTF_8).split("\r?\n"));
		// Fields are separated by semicolons, texts are quoted and numbers are bare, with Asia
		// before Europe: Desktop 150 and 520.
		assertTrue(lines.toString(), lines.contains("\"Hardware\";\"Desktop\";150;520"));
		assertTrue(lines.toString(), lines.contains("\"Hardware\";\"Laptop\";400;200"));
	}

	@Test
	public void xml() throws Exception {
		org.w3c.dom.Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(export("xml", ".xml")));
		assertEquals("Sales by product and area", xml.getDocumentElement().getAttribute("title"));
		// The XPath selects the first double value of the Desktop series, whose display form
		// carries two decimals.
		assertEquals("150.00", XPathFactory.newInstance().newXPath()
				.evaluate("//series[value/@raw='Desktop']/value[@type='double'][1]/@display", xml));
	}

	@Test
	public void pdf() throws Exception {
		assertContainsValues(pdfText(export("pdf", ".pdf")));
	}

	@Test
	public void doc() throws Exception {
		RTFEditorKit kit = new RTFEditorKit();
		Document rtf = kit.createDefaultDocument();
		// The doc export is read as RTF with Swing's RTF kit.
		kit.read(new ByteArrayInputStream(export("doc", ".doc")), rtf, 0);
		assertContainsValues(rtf.getText(0, rtf.getLength()));
	}

	@Test
	public void deleteExportFile() throws Exception {
		String name = URLDecoder.decode(exportName("csv"), "ISO-8859-1");
		// the server runs on this host with the same java.io.tmpdir
		File file = new File(System.getProperty("java.io.tmpdir"), name.substring(1));
		assertTrue(file.toString(), file.isFile());
		rpc.call("QueryService", QueryService.class, "deleteExportFile", name);
		assertFalse(file.exists());
		// Once deleted, the file must no longer be served with 200.
		assertNotEquals("200", rpc.get("/" + name)[0]);
	}

	@Test
	public void previewIsServedByHtmlServlet() throws Exception {
		String name = (String) rpc.call("QueryService", QueryService.class, "calcPreview", "/", "sales.query",
				query.resultQuery, "", "pdf");
		// Previews are named like exports, starting with ~result and here ending in .pdf.
		assertTrue(name, name.startsWith("~result") && name.endsWith(".pdf"));
		assertContainsValues(pdfText(fetch(name)));
	}

	@Test
	public void mailWithTheExportArrives() throws Exception {
		// Listening at the port the server's mail session sends to lets this test catch the mail.
		GreenMail smtp = new GreenMail(new ServerSetup(smtpPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			rpc.call("QueryService", QueryService.class, "sendMail", query.resultQuery, "", "/", "sales.query",
					"Report %TITLE%", "Hello %USER%", new String[] { "boss@example.com" }, "csv");
			// Waits at most 10 seconds for exactly one message.
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("Report Sales by product and area", mail.getSubject());
			Multipart parts = (Multipart) mail.getContent();
			// Part 0 carries the text and part 1 the attachment named after the report.
			assertEquals("Hello admin", parts.getBodyPart(0).getContent());
			assertEquals("Sales.csv", parts.getBodyPart(1).getFileName());
			String csv = new String(parts.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(csv, csv.contains("\"Hardware\";\"Desktop\";150;520"));
		} finally {
			smtp.stop();
		}
	}

	/** The port of the context's mail session mail/Session (the SMTP server it sends to). */
	private static int smtpPort() throws Exception {
		String context = new String(Files.readAllBytes(Paths.get("src/main/webapp/META-INF/context.xml")), StandardCharsets.UTF_8);
		// Only the first mail.smtp.port attribute in context.xml is taken.
		Matcher port = Pattern.compile("mail.smtp.port=\"(\\d+)\"").matcher(context);
		assertTrue(port.find());
		return Integer.parseInt(port.group(1));
	}

	/** The export's file name as the service answers it ("~name.ext", URL-encoded). */
	private String exportName(String format) throws Exception {
		return (String) rpc.call("QueryService", QueryService.class, "export", query.resultQuery, "", format, "/", "sales.query");
	}

	private byte[] export(String format, String extension) throws Exception {
		String name = URLDecoder.decode(exportName(format), "ISO-8859-1");
		// The decoded name must start with '~' and end with the requested extension, so a file of
		// the wrong type fails here.
		assertTrue(name, name.startsWith("~") && name.endsWith(extension));
		return fetch(name);
	}

	/** The temp file from HtmlServlet (which deletes it once served). */
	private static byte[] fetch(String name) throws Exception {
		String[] answer = rpc.get("/" + name);
		assertEquals("200", answer[0]);
		// get decoded the body as ISO-8859-1 with one char per byte, so this restores the file's
		// bytes.
		byte[] bytes = answer[1].getBytes(StandardCharsets.ISO_8859_1);
		// An empty file fails here, before any parser sees it.
		assertNotEquals(0, bytes.length);
		return bytes;
	}

	private static String pdfText(byte[] bytes) throws Exception {
		PDDocument pdf = PDDocument.load(bytes);
		try {
			return new PDFTextStripper().getText(pdf);
		} finally {
			// Closing in finally releases the document even when text extraction throws.
			pdf.close();
		}
	}

	private static void assertContainsValues(String text) {
		// 720.00 is Europe's Hardware total, so the totals must be rendered as well as the product
		// rows.
		for (String part : new String[] { "Asia", "Europe", "Desktop", "150.00", "520.00", "Laptop", "400.00", "720.00" })
			assertTrue("'" + part + "' missing in: " + text, text.contains(part));
	}

	/** The Desktop and Laptop rows hold their numbers as numeric cells. */
	private static void assertCells(byte[] bytes) throws Exception {
		// WorkbookFactory recognises both xls and xlsx from the bytes.
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(bytes));
		try {
			// Numbers must be numeric cells, which is why they print as 150.0 rather than "150".
			assertEquals("[Desktop, 150.0, 520.0]", rowOf(wb, "Desktop"));
			assertEquals("[Laptop, 400.0, 200.0]", rowOf(wb, "Laptop"));
		} finally {
			wb.close();
		}
	}

	/** The filled cells of the first row holding key, from key on. */
	private static String rowOf(Workbook wb, String key) {
		for (Sheet sheet : wb)
			for (Row row : sheet) {
				List<Object> values = new ArrayList<Object>();
				// Only numeric cells and non-blank texts are collected, so empty columns between
				// values do not matter.
				for (Cell cell : row)
					if (cell.getCellTypeEnum() == CellType.NUMERIC)
						values.add(cell.getNumericCellValue());
					else if (cell.getCellTypeEnum() == CellType.STRING && cell.getStringCellValue().trim().length() > 0)
						values.add(cell.getStringCellValue().trim());
				int at = values.indexOf(key);
				if (at >= 0)
					return values.subList(at, values.size()).toString();
			}
		// With no row holding the key, null is returned and the caller's assertEquals fails.
		return null;
	}
}
