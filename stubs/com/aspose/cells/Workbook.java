/* Stand-in for Aspose.Cells (com.aspose.cells), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.cells;

import java.io.IOException;
import java.io.OutputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * A workbook that starts with one empty sheet and is written as .xlsx through POI (XSSF).
 */
public class Workbook {
	private final WorksheetCollection worksheets = new WorksheetCollection();
	private final Palette palette = new Palette();

	public Workbook() {
		worksheets.addSheet("Sheet1");
	}

	public WorksheetCollection getWorksheets() {
		return worksheets;
	}

	public Style createStyle() {
		return new Style();
	}

	public Palette getPalette() {
		return palette;
	}

	/**
	 * A workbook without sheets is saved with one empty sheet, so that it opens.
	 */
	public void save(OutputStream out, int saveFormat) throws IOException {
		// This stub writes only XLSX and throws for any other format, unlike Aspose.Cells, which
		// can also save formats such as XLS, CSV and PDF.
		if (saveFormat != SaveFormat.XLSX) {
			throw new IllegalArgumentException("Aspose.Cells stand-in: save format " + saveFormat + " is not supported");
		}
		XSSFWorkbook wb = new XSSFWorkbook();
		try {
			Map<Style, XSSFCellStyle> styles = new IdentityHashMap<Style, XSSFCellStyle>();
			Map<Font, XSSFFont> fonts = new IdentityHashMap<Font, XSSFFont>();
			for (Worksheet sheet : worksheets.sheets) {
				writeSheet(wb, sheet, styles, fonts);
			}
			if (worksheets.sheets.isEmpty()) {
				wb.createSheet("Sheet1");
			}
			wb.write(out);
		} finally {
			wb.close();
		}
	}

	private void writeSheet(XSSFWorkbook wb, Worksheet sheet, Map<Style, XSSFCellStyle> styles, Map<Font, XSSFFont> fonts) {
		XSSFSheet xs = wb.createSheet(sheet.name);
		Cells cells = sheet.getCells();
		for (Map.Entry<Integer, Integer> e : cells.columnWidths.entrySet()) {
			// width in 1/256 of a character of about 7 pixels
			xs.setColumnWidth(e.getKey(), Math.min(255 * 256, (int) Math.round(e.getValue() / 7.0 * 256)));
		}
		for (Map.Entry<Integer, Row> re : cells.rows.entrySet()) {
			Row row = re.getValue();
			XSSFRow xr = xs.createRow(re.getKey());
			if (row.height >= 0) {
				xr.setHeightInPoints(row.height);
			}
			for (Map.Entry<Integer, Cell> ce : row.cells.entrySet()) {
				Cell cell = ce.getValue();
				XSSFCell xc = xr.createCell(ce.getKey());
				if (cell.formula != null) {
					xc.setCellFormula(cell.formula.startsWith("=") ? cell.formula.substring(1) : cell.formula);
				} else if (cell.value instanceof Number) {
					xc.setCellValue(((Number) cell.value).doubleValue());
				} else if (cell.value != null) {
					xc.setCellValue(cell.value.toString());
				}
				if (cell.style != null) {
					xc.setCellStyle(cellStyle(wb, cell.style, styles, fonts));
				}
			}
		}
		for (int[] m : cells.merges) {
			xs.addMergedRegion(new CellRangeAddress(m[0], m[2], m[1], m[3]));
		}
		if (sheet.frozenRows > 0 || sheet.frozenColumns > 0) {
			xs.createFreezePane(sheet.frozenColumns, sheet.frozenRows);
		}
	}

	private XSSFCellStyle cellStyle(XSSFWorkbook wb, Style style, Map<Style, XSSFCellStyle> styles, Map<Font, XSSFFont> fonts) {
		XSSFCellStyle xs = styles.get(style);
		if (xs != null) {
			return xs;
		}
		xs = wb.createCellStyle();
		styles.put(style, xs);
		HorizontalAlignment[] h = { HorizontalAlignment.GENERAL, HorizontalAlignment.LEFT, HorizontalAlignment.CENTER, HorizontalAlignment.RIGHT };
		VerticalAlignment[] v = { VerticalAlignment.BOTTOM, VerticalAlignment.TOP, VerticalAlignment.CENTER, VerticalAlignment.BOTTOM };
		if (style.hAlignment >= 0 && style.hAlignment < h.length) {
			xs.setAlignment(h[style.hAlignment]);
		}
		if (style.vAlignment >= 0 && style.vAlignment < v.length) {
			xs.setVerticalAlignment(v[style.vAlignment]);
		}
		if (style.patternStyle == 1 && style.color != null) {
			xs.setFillForegroundColor(new XSSFColor(style.color.toAwt()));
			xs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		xs.setRotation((short) style.rotation);
		xs.setWrapText(style.textWrapped);
		for (int side = 0; side < 4; side++) {
			// This stub writes any nonzero line style as a thin line and ignores the style value,
			// whereas Aspose.Cells draws each of its border types, such as dashed, thick or
			// double.
			if (style.borderLines[side] == 0) {
				continue;
			}
			XSSFColor color = new XSSFColor((style.borderColors[side] == null ? Color.BLACK : style.borderColors[side]).toAwt());
			if (side == 0) {
				xs.setBorderLeft(BorderStyle.THIN);
				xs.setLeftBorderColor(color);
			} else if (side == 1) {
				xs.setBorderRight(BorderStyle.THIN);
				xs.setRightBorderColor(color);
			} else if (side == 2) {
				xs.setBorderTop(BorderStyle.THIN);
				xs.setTopBorderColor(color);
			} else {
				xs.setBorderBottom(BorderStyle.THIN);
				xs.setBottomBorderColor(color);
			}
		}
		if (style.font != null) {
			XSSFFont xf = fonts.get(style.font);
			if (xf == null) {
				xf = wb.createFont();
				xf.setFontName(style.font.name);
				xf.setBold(style.font.bold);
				xf.setFontHeightInPoints((short) style.font.size);
				xf.setColor(new XSSFColor(style.font.color.toAwt()));
				fonts.put(style.font, xf);
			}
			xs.setFont(xf);
		}
		if (style.custom != null && style.custom.length() > 0) {
			xs.setDataFormat(wb.createDataFormat().getFormat(style.custom));
		}
		return xs;
	}
}
