package de.dorlevex.web.server.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dorlevex.xml.data.result.BlockType;
import de.dorlevex.xml.data.result.ColumnInfoType;
import de.dorlevex.xml.data.result.MultipleresultType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.ValueType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exports one small report (a table block "Revenue" with a merged header) in each format and
 * reads the file back.
 */
public class ResultExporterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pdfInLayoutModeHoldsTitleHeadersAndValues() throws Exception {
		MultipleresultType result = createResult();
		result.exportLayout = true;
		File file = export("pdf", result);
		assertTrue(file.getName().endsWith(".pdf"));
		PDDocument pdf = PDDocument.load(file);
		String text;
		try {
			text = new PDFTextStripper().getText(pdf);
		} finally {
			pdf.close();
		}
		assertContainsAll(text, "Revenue", "Region", "Years", "2010", "2011", "North", "1,234.50", "99", "South");
	}

	@Test
	public void docIsRtfWithTitleHeadersAndValues() throws Exception {
		File file = export("doc", createResult());
		assertTrue(file.getName().endsWith(".doc"));
		RTFEditorKit kit = new RTFEditorKit();
		Document rtf = kit.createDefaultDocument();
		InputStream in = new FileInputStream(file);
		try {
			kit.read(in, rtf, 0);
		} finally {
			in.close();
		}
		String text = rtf.getText(0, rtf.getLength());
		assertContainsAll(text, "Revenue", "Region", "Years", "2010", "2011", "North", "1,234.50", "99", "South");
	}

	@Test
	public void xlsHoldsNumbersInTheRowOfTheirKey() throws Exception {
		File file = export("xls", createResult());
		assertTrue(file.getName().endsWith(".xls"));
		assertEquals("[North, 1234.5, 99.0]", rowOf(file, "North"));
	}

	@Test
	public void xlsxHoldsNumbersAndTheMergedHeader() throws Exception {
		File file = export("xlsx", createResult());
		assertTrue(file.getName().endsWith(".xlsx"));
		assertEquals("[North, 1234.5, 99.0]", rowOf(file, "North"));
		assertEquals("[South, 10.0, 20.0]", rowOf(file, "South"));
		Workbook wb = WorkbookFactory.create(file);
		try {
			Sheet sheet = wb.getSheet("Revenue");
			boolean yearsMerged = false;
			for (int n = 0; n < sheet.getNumMergedRegions(); n++) {
				Cell first = sheet.getRow(sheet.getMergedRegion(n).getFirstRow()).getCell(sheet.getMergedRegion(n).getFirstColumn());
				yearsMerged |= "Years".equals(first.getStringCellValue()) && sheet.getMergedRegion(n).getNumberOfCells() == 2;
			}
			assertTrue(yearsMerged);
		} finally {
			wb.close();
		}
	}

	@Test
	public void csvWritesOneLinePerSeries() throws Exception {
		File file = export("csv", createResult());
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		assertEquals(4, lines.size());
		assertEquals("\"North\";1234.5;99", lines.get(2));
		assertEquals("\"South\";10;20", lines.get(3));
	}

	private File export(String format, MultipleresultType result) throws Exception {
		ResultExporter exporter = new ResultExporter(null, null, result, "reports", Locale.US);
		File file = exporter.export(format, folder.getRoot().getAbsolutePath(), null);
		assertTrue(file.length() > 0);
		return file;
	}

	/**
	 * The values of the first row (any sheet) whose first filled cell is key.
	 */
	private static String rowOf(File file, String key) throws Exception {
		Workbook wb = WorkbookFactory.create(file);
		try {
			for (Sheet sheet : wb) {
				for (Row row : sheet) {
					List<Object> values = new ArrayList<Object>();
					for (Cell cell : row) {
						if (cell.getCellTypeEnum() == org.apache.poi.ss.usermodel.CellType.NUMERIC) {
							values.add(cell.getNumericCellValue());
						} else if (cell.getStringCellValue().trim().length() > 0) {
							values.add(cell.getStringCellValue().trim());
						}
					}
					if (!values.isEmpty() && key.equals(values.get(0))) {
						return values.toString();
					}
				}
			}
			return null;
		} finally {
			wb.close();
		}
	}

	private static void assertContainsAll(String text, String... parts) {
		for (String part : parts) {
			assertTrue("'" + part + "' missing in: " + text, text.contains(part));
		}
	}

	/**
	 * Region | Years (2 columns) over 2010 | 2011, then North 1234.5 99 and South 10 20.
	 */
	private static MultipleresultType createResult() {
		ResultType table = new ResultType();
		table.seriesCount = 4;
		table.valueCount = 3;
		table.width = 260;
		table.height = 80;
		int[] widths = { 100, 80, 80 };
		for (int w : widths) {
			ColumnInfoType info = new ColumnInfoType();
			info.width = w;
			table.columnInfos.add(info);
		}
		ValueType region = header("Region");
		region.rowspan = "2";
		ValueType years = header("Years");
		years.colspan = "2";
		table.series.add(series(true, region, years, spanned()));
		table.series.add(series(true, spanned(), header("2010"), header("2011")));
		table.series.add(series(false, header("North"), number("1234.5", "1,234.50", "double"), number("99", "99", "int")));
		table.series.add(series(false, header("South"), number("10", "10", "int"), number("20", "20", "int")));

		BlockType block = new BlockType();
		block.format = "table";
		block.title = "Revenue";
		block.export = true;
		block.getContent().add(table);

		MultipleresultType result = new MultipleresultType();
		result.title = "Sales";
		result.name = "sales";
		result.author = "tester";
		result.getContent().add(block);
		return result;
	}

	private static SeriesType series(boolean header, ValueType... values) {
		SeriesType s = new SeriesType();
		s.header = header;
		s.height = 20;
		for (ValueType v : values) {
			s.values.add(v);
		}
		return s;
	}

	private static ValueType header(String text) {
		ValueType v = new ValueType();
		v.raw = text;
		v.display = text;
		v.type = "string";
		v.header = true;
		return v;
	}

	private static ValueType spanned() {
		ValueType v = new ValueType();
		v.spanned = true;
		v.header = true;
		return v;
	}

	private static ValueType number(String raw, String display, String type) {
		ValueType v = new ValueType();
		v.raw = raw;
		v.display = display;
		v.type = type;
		return v;
	}
}
