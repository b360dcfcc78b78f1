/*
 * Turns a multiple-result document into an .xlsx workbook: AsposeExcelGenerator builds it for the
 * locale, it is saved straight to the caller's stream, and the fixed content type and extension
 * are reported for the response.
 */
package de.dorlevex.web.server.transform;

import com.aspose.cells.SaveFormat;
import com.aspose.cells.Workbook;

import de.dorlevex.xml.data.result.MultipleresultType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.servlet.ServletException;

/**
 * Writes the result as an .xlsx workbook built by AsposeExcelGenerator.
 */
public class XLSXTransformer implements Transformer {
	private static final String CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	private static final String EXTENSION = ".xlsx";

	public void transform(MultipleresultType result, Locale locale, String folder, OutputStream out) throws IOException {
		try {
			Workbook wb = new AsposeExcelGenerator(result, locale).generate();
			wb.save(out, SaveFormat.XLSX);
		} catch (ServletException e) {
			// A generator failure is printed and rethrown as an IOException that carries only its
			// message, so callers handle one exception type.
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	public String getContentType() {
		return CONTENT_TYPE;
	}

	public String getExtension() {
		return EXTENSION;
	}
}
