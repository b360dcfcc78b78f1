/*
 * Loads the sample model once and runs QueryProcessorImpl over the whole cube through calc. calc
 * builds a matrix, takes the filter and parameters from a query string, preprocesses and then
 * processes, and marshals the result to XML. The tests then look for exact text in that XML. The
 * first test reads its report from the classpath and uses the first query of the first block. The
 * second test builds a query inline and expects a ParseException.
 */
package de.dorlevex.queryprocessor.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.queryprocessor.ProgressController;
import de.dorlevex.server.SampleData;
import de.dorlevex.server.expression.ParseException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.query.impl.ParameterHelper;
import de.dorlevex.xml.data.query.BlockType;
import de.dorlevex.xml.data.query.MultiplequeryType;
import de.dorlevex.xml.data.query.QueryType;
import de.dorlevex.xml.util.XMLHelper;

import java.io.InputStreamReader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample report server/repository/sales.query, run as the query service's CalcQueryImpl runs a
 * query: areas across, product categories with their products and a subtotal down, Amount
 * formatted.
 */
public class QueryProcessorImplTest {

	/**
	 * Shared by both tests and loaded once in start; the tests only read it.
	 */
	private static Model model;

	@BeforeClass
	public static void start() throws Exception {
		model = SampleData.loadSampleModel();
	}

	/**
	 * The first test passes null as queryString, and the second passes "Fact=Amount". preprocess
	 * and process both run on the same matrix, in that order, after its parameters and user object
	 * are set.
	 */
	private String calc(QueryType query, String queryString) throws Exception {
		IOlapProcess process = new IOlapProcess("sales");
		Matrix matrix = MatrixFactory.createMatrix(model, model.getAllCube(), process);
		try {
			ParameterHelper parameterHelper = new ParameterHelper(matrix);
			Filter filter = parameterHelper.parseFilter(process, queryString, true);
			matrix.setParameters(parameterHelper.parseParameters(queryString));
			matrix.setUserObject(new MatrixData());
			QueryProcessorImpl processor = new QueryProcessorImpl(process, null, model, filter, null, query,
					new ProgressController(), null);
			processor.preprocess(matrix);
			return XMLHelper.marshalToString(processor.process(matrix));
		} finally {
			// Runs whether processing returns or throws, so the ParseException path still commits
			// the matrix and finishes the process.
			matrix.commit();
			process.setFinished();
		}
	}

	@Test
	public void salesQueryGivesValuesSubtotalsAndSpans() throws Exception {
		MultiplequeryType report = XMLHelper.unmarshal(new InputStreamReader(getClass().getResourceAsStream(
				"/repository/sales.query"), "UTF-8"), MultiplequeryType.class);
		// filterContent keeps the content elements of the given class, and get(0) takes the first
		// one; a report without a block or query fails here with an index error.
		BlockType block = XMLHelper.filterContent(report.getContent(), BlockType.class).get(0);
		String xml = calc(XMLHelper.filterContent(block.getContent(), QueryType.class).get(0), null);
		// The corner spans both y header columns, each category the rows of its products and total
		assertTrue(xml, xml.contains("<value raw=\"Amount\" type=\"string\" colspan=\"2\" header=\"true\" corner=\"true\"/>"));
		// Rowspans count a category's products plus its Total row: Hardware has Desktop, Laptop
		// and Total, so 3; Software has Office and Total, so 2.
		assertTrue(xml, xml.contains("<value raw=\"Hardware\" type=\"string\" rowspan=\"3\" header=\"true\"/>"));
		assertTrue(xml, xml.contains("<value raw=\"Software\" type=\"string\" rowspan=\"2\" header=\"true\"/>"));
		// Amount for Asia and Europe, in the German format of the test session
		assertTrue(xml, xml.contains("raw=\"Desktop\" type=\"string\" header=\"true\"/>"
				+ "<value raw=\"150\" display=\"150,00\" type=\"double\"/><value raw=\"520\" display=\"520,00\" type=\"double\"/>"));
		assertTrue(xml, xml.contains("raw=\"Laptop\" type=\"string\" header=\"true\"/>"
				+ "<value raw=\"400\" display=\"400,00\" type=\"double\"/><value raw=\"200\" display=\"200,00\" type=\"double\"/>"));
		// Hardware subtotal per area: Asia 150 + 400 = 550, Europe 520 + 200 = 720.
		assertTrue(xml, xml.contains("raw=\"Total\" type=\"string\" header=\"true\"/>"
				+ "<value raw=\"550\" display=\"550,00\" type=\"double\"/><value raw=\"720\" display=\"720,00\" type=\"double\"/>"));
		// No software was sold in Asia: empty cells, also in its subtotal
		assertTrue(xml, xml.contains("raw=\"Total\" type=\"string\" header=\"true\"/>"
				+ "<value/><value raw=\"70\" display=\"70,00\" type=\"double\"/></series></result>"));
	}

	@Test
	public void unknownDimensionIsAnError() throws Exception {
		// The header iteration names Colour, which the expected message reports, so the error
		// comes from the query itself and not from the "Fact=Amount" string.
		QueryType query = XMLHelper.unmarshal("<query><y><header iteration=\"CHILDREN(Colour:'Red')\"/></y></query>",
				QueryType.class);
		try {
			calc(query, "Fact=Amount");
			fail();
		} catch (ParseException e) {
			assertEquals("Error near \"Colour\": Unexpected symbol 'Colour'", e.getMessage());
		}
	}
}
