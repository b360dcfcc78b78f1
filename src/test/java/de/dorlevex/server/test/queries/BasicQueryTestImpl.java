/*
 * Runs an XML query resource against the test model and compares the result with a text resource.
 * perform loads and unmarshals the query and runs it through a QueryProcessorImpl on a new matrix
 * with preprocess, process and commit. It then flattens the result with buildMatrix and compares
 * it with the expected text. When the expected resource is missing, the output is only printed and
 * the test passes.
 */
package de.dorlevex.server.test.queries;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.queryprocessor.processors.QueryProcessorImpl;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.test.BasicTestImpl;
import de.dorlevex.util.StringHelper;
import de.dorlevex.xml.data.query.QueryType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.ValueType;
import de.dorlevex.xml.util.XMLHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import junit.framework.Assert;

import org.apache.commons.io.IOUtils;

public class BasicQueryTestImpl extends BasicTestImpl {
  
  protected void perform(String queryPath, String resultPath) {
    try {
      IOlapProcess process = new IOlapProcess(queryPath);
      try {
        // A resource path without a leading slash resolves against the package of the runtime
        // class, so subclasses find query files stored beside them.
        InputStream in = getClass().getResourceAsStream(queryPath);
        if (in == null) {
          throw new Exception("Query " + queryPath + " no found");
        }
        InputStreamReader reader = new InputStreamReader(in);
        QueryType query = XMLHelper.unmarshal(reader, QueryType.class);
        reader.close();
        in.close();
        // The query runs with a filter at the model's root coordinate.
        Filter filter = new Filter(model, model.getRootCoordinate());
        QueryProcessorImpl processor = new QueryProcessorImpl(process, null, model, filter, null, query, null, null);
        Matrix matrix = MatrixFactory.createMatrix(model, process);
        matrix.setUserObject(new MatrixData());
        processor.preprocess(matrix);
        ResultType result = processor.process(matrix);
        matrix.commit();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String resultMatrix = buildMatrix(result);
        in = getClass().getResourceAsStream(resultPath);
        if (in == null) {
          System.out.println(resultMatrix);
        } else {
          out = new ByteArrayOutputStream();
          IOUtils.copy(in, out);
          in.close();
          out.close();
          String expectedMatrix = new String(out.toByteArray());
          // Carriage returns are removed so that expected files with CRLF line ends still match
          // the \n separators that buildMatrix writes.
          expectedMatrix = StringHelper.replace(expectedMatrix, "\r", "");
          if (!expectedMatrix.equals(resultMatrix)) {
            // Report the first differing position with some context
            int length = Math.min(expectedMatrix.length(), resultMatrix.length());
            // At the first differing character, up to 50 characters from each side are compared,
            // so the failure shows that spot instead of the whole text; a difference at position
            // 120 shows characters 120 to 169.
            for (int n = 0; n < length; n++) {
              if (expectedMatrix.charAt(n) != resultMatrix.charAt(n)) {
                String s1 = expectedMatrix.substring(n, Math.min(n + 50, expectedMatrix.length())) + "...";
                String s2 = resultMatrix.substring(n, Math.min(n + 50, resultMatrix.length())) + "...";
                System.out.println(resultMatrix);
                Assert.assertEquals(s1, s2);
              }
            }
            // Reached only when one text is a prefix of the other, for example when the last row
            // is missing.
            Assert.assertEquals(expectedMatrix, resultMatrix);
          }
        }
      } finally {
        // The process is marked finished whether the query and the comparison succeed or fail.
        process.setFinished();
      }
    } catch (Exception e) {
      e.printStackTrace();
      Assert.fail(e.getMessage());
    }
  }

  /**
   * Writes one line per series and joins its values with commas, using the display text where
   * present and the raw value otherwise; two series with values 1, 2 and 3 give "1,2\n3".
   */
  private String buildMatrix(ResultType result) {
    StringBuffer b = new StringBuffer();
    boolean firstSeries = true;
    for (SeriesType s : result.series) {
      if (!firstSeries) {
        b.append("\n");
      }
      firstSeries = false;
      boolean firstValue = true;
      for (ValueType v : s.values) {
        if (!firstValue) {
          b.append(",");
        }
        firstValue = false;
        b.append((v.display != null) ? v.display : v.raw);
      }
    }
    return b.toString();
  }

}
