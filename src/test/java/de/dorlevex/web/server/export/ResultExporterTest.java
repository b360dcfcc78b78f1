/*
 * Builds one small result in code and exports it with ResultExporter as pdf, doc, xls, xlsx and
 * csv, then reads each file back with PDFBox, the Swing RTF kit, Apache POI or plain lines.
 * createResult and its helpers series, header, spanned and number build the table "Revenue": a
 * Region header spanning two rows, a Years header spanning 2010 and 2011, then rows North and
 * South. Text formats are checked for display values such as "1,234.50", while spreadsheet and csv
 * output is checked for raw numbers such as 1234.5. Further tests check merging over hidden
 * columns and sheet names that differ only in case.
 */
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
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exports one small report (a table block "Revenue" with a merged header) in each format and
 * reads the file back.
 */
public class ResultExporterTest {

	/**
	 * Each test exports into a fresh folder, and JUnit deletes it after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pdfInLayoutModeHoldsTitleHeadersAndValues() throws Exception {
		MultipleresultType result = createResult();
		// The pdf is exported in layout mode.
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
		// Text output carries the display form "1,234.50" of the raw value 1234.5.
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
			// The .doc file is read with the RTF kit, so it must be RTF for the text to be found.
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
		// Numbers come back as numeric cells, so the int 99 reads as the double 99.0.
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
			// Looks for a merged region whose first cell reads Years and that covers exactly the
			// two year columns.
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
		// Two header series and two data series give four lines. Fields are separated by ";",
		// strings are quoted and numbers are written raw: 1234.5 stays as it is, and the int 99
		// has no decimals.
		assertEquals(4, lines.size());
		assertEquals("\"North\";1234.5;99", lines.get(2));
		assertEquals("\"South\";10;20", lines.get(3));

		// quotes inside a quoted value are doubled
		MultipleresultType result = createResult();
		// Series 2 is the North row, and value 0 is its key.
		table(result).series.get(2).values.get(0).raw = "North \"A\"";
		lines = Files.readAllLines(export("csv", result).toPath(), StandardCharsets.UTF_8);
		// The value North "A" becomes "North ""A""" inside its quotes.
		assertEquals("\"North \"\"A\"\"\";1234.5;99", lines.get(2));
	}

	@Test
	public void xlsAndXlsxMergeAHeaderOnlyOverItsVisibleColumns() throws Exception {
		// Region | Years (3 columns, the middle one hidden) over 2010 | 2011 | 2012
		ResultType table = new ResultType();
		table.seriesCount = 3;
		table.valueCount = 4;
		for (int n = 0; n < 4; n++) {
			ColumnInfoType info = new ColumnInfoType();
			info.width = 80;
			// Column 2 is hidden, which is the 2011 year column.
			info.hidden = n == 2;
			table.columnInfos.add(info);
		}
		ValueType years = header("Years");
		years.colspan = "3";
		// spanned cells fill the positions the colspan of Years covers.
		table.series.add(series(true, header("Region"), years, spanned(), spanned()));
		table.series.add(series(true, header(""), header("2010"), header("2011"), header("2012")));
		table.series.add(series(false, header("North"), number("1", "1", "int"), number("2", "2", "int"), number("3", "3", "int")));
		MultipleresultType result = createResult();
		((BlockType) result.getContent().get(0)).getContent().set(0, table);
		for (String format : new String[] { "xls", "xlsx" }) {
			Workbook wb = WorkbookFactory.create(export(format, result));
			try {
				// Years spans three columns, but the 2011 column is hidden, so the merge covers
				// only 2010 and 2012: 2 cells in both formats.
				assertEquals(format, 2, mergedCells(wb.getSheet("Revenue"), "Years"));
			} finally {
				wb.close();
			}
		}
	}

	@Test
	public void xlsAndXlsxGiveBlockTitlesThatDifferOnlyInCaseTheirOwnSheets() throws Exception {
		MultipleresultType result = createResult();
		MultipleresultType second = createResult();
		((BlockType) second.getContent().get(0)).title = "REVENUE";
		result.getContent().add(second.getContent().get(0));
		for (String format : new String[] { "xls", "xlsx" }) {
			Workbook wb = WorkbookFactory.create(export(format, result));
			try {
				assertEquals(format, 2, wb.getNumberOfSheets());
				assertEquals(format, "Revenue", wb.getSheetName(0));
				// Sheet names clash when they differ only in case, so the second sheet gets " 1"
				// appended.
				assertEquals(format, "REVENUE 1", wb.getSheetName(1));
				Cell title = wb.getSheetAt(0).getRow(0).getCell(0);
				assertEquals(format, "Revenue", title.getStringCellValue());
				if (format.equals("xls")) {
					// the block title is written in black
					assertEquals(IndexedColors.BLACK.getIndex(), wb.getFontAt(title.getCellStyle().getFontIndex()).getColor());
				}
			} finally {
				wb.close();
			}
		}
	}

	private File export(String format, MultipleresultType result) throws Exception {
		ResultExporter exporter = new ResultExporter(null, null, result, "reports", Locale.US);
		// The file is written into the rule's folder, and any format must produce a non-empty
		// file.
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
						// Numeric cells are kept as doubles and text cells trimmed; blank text
						// cells are skipped, so the first entry is the first filled cell.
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
			// No row of any sheet starts with key.
			return null;
		} finally {
			wb.close();
		}
	}

	/**
	 * The number of cells of the merged region that starts with the cell holding text, or 0.
	 */
	private static int mergedCells(Sheet sheet, String text) {
		// Only the first merged region starting with that text counts.
		for (CellRangeAddress region : sheet.getMergedRegions()) {
			Cell first = sheet.getRow(region.getFirstRow()).getCell(region.getFirstColumn());
			if (text.equals(first.getStringCellValue())) {
				return region.getNumberOfCells();
			}
		}
		return 0;
	}

	private static ResultType table(MultipleresultType result) {
		// The table is the first content of the first block, as createResult places it.
		return (ResultType) ((BlockType) result.getContent().get(0)).getContent().get(0);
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
		// The size is the sum of the column widths 100 + 80 + 80 and the four series heights of
		// 20.
		table.width = 260;
		table.height = 80;
		int[] widths = { 100, 80, 80 };
		for (int w : widths) {
			ColumnInfoType info = new ColumnInfoType();
			info.width = w;
			table.columnInfos.add(info);
		}
		ValueType region = header("Region");
		// Region spans both header rows, so the second header series starts with a spanned cell
		// under it.
		region.rowspan = "2";
		ValueType years = header("Years");
		years.colspan = "2";
		table.series.add(series(true, region, years, spanned()));
		table.series.add(series(true, spanned(), header("2010"), header("2011")));
		// Each number keeps raw and display text apart: raw 1234.5 is displayed as "1,234.50".
		table.series.add(series(false, header("North"), number("1234.5", "1,234.50", "double"), number("99", "99", "int")));
		table.series.add(series(false, header("South"), number("10", "10", "int"), number("20", "20", "int")));

		BlockType block = new BlockType();
		block.format = "table";
		block.title = "Revenue";
		// The block is marked for export.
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
		// Every series gets the same height of 20.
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
		// A spanned cell has no text; it only fills a position covered by another header's rowspan
		// or colspan.
		v.spanned = true;
		v.header = true;
		return v;
	}

	private static ValueType number(String raw, String display, String type) {
		ValueType v = new ValueType();
		v.raw = raw;
		v.display = display;
		// The type says whether the value is an int or a double, as createResult uses it.
		v.type = type;
		return v;
	}
}
