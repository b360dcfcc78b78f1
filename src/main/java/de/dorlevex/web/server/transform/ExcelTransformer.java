/*
 * Implements Transformer for Excel output. transform has ExcelGenerator build an HSSF workbook
 * from the result and locale, then writes it to out. The getters report the MIME type and file
 * extension.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.xml.data.result.MultipleresultType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.servlet.ServletException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelTransformer implements Transformer {
  private static final String CONTENT_TYPE = "application/vnd.ms-excel";
  private static final String EXTENSION = ".xls";

  public void transform(MultipleresultType result, Locale locale, String folder, OutputStream out)
      throws IOException {
    try {
      ExcelGenerator generator = new ExcelGenerator(result, locale);
      HSSFWorkbook wb = generator.generate();
      wb.write(out);
    } catch (ServletException e) {
      e.printStackTrace();
      // Only the message carries over into the IOException; the stack trace is printed just
      // before.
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
