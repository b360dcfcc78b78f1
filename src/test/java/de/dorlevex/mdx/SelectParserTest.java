package de.dorlevex.mdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.result.Result;
import de.dorlevex.mdx.result.ResultAxis;
import de.dorlevex.server.SampleData;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import org.junit.BeforeClass;
import org.junit.Test;
import org.olap4j.OlapException;

/**
 * MDX SELECTs on the sample model, as the XMLA Execute would run them: SelectParser, then
 * Query.execute().
 */
public class SelectParserTest {

	private static Model model;

	@BeforeClass
	public static void start() throws Exception {
		model = SampleData.loadSampleModel();
	}

	private Result execute(String mdx) throws Exception {
		IOlapProcess process = new IOlapProcess(mdx);
		try {
			SelectParser parser = new SelectParser(process, model);
			parser.validateSelect(mdx);
			return parser.createQuery().execute();
		} finally {
			process.setFinished();
		}
	}

	private String names(ResultAxis axis) throws Exception {
		StringBuilder b = new StringBuilder();
		for (Position position : axis.getPositions()) {
			b.append(position.get(0).getName()).append(' ');
		}
		return b.toString().trim();
	}

	private double value(Result result, int... coords) {
		return ((Number) result.getCell(coords).getValue()).doubleValue();
	}

	@Test
	public void selectsGiveAxesAndCells() throws Exception {
		// A calculated member with a number literal beside two measures, rows from a level
		Result r = execute("WITH MEMBER [Fact].[Fact].[Ten] AS 10 "
				+ "SELECT {[Measures].[Amount], [Measures].[Quantity], [Measures].[Ten]} ON COLUMNS, "
				+ "[Region].[Region].[Region].MEMBERS ON ROWS FROM [ALL]");
		assertEquals(2, r.getAxes().length);
		assertEquals("Amount Quantity Ten", names(r.getAxes()[0]));
		assertEquals("East North South", names(r.getAxes()[1]));
		assertEquals(550.0, value(r, 0, 0), 1e-9);
		assertEquals(470.0, value(r, 0, 1), 1e-9);
		assertEquals(5.0, value(r, 1, 2), 1e-9);
		assertEquals(10.0, value(r, 2, 1), 1e-9);

		// NON EMPTY drops Laptop, which South never sold; years by key; a two-member slicer
		r = execute("SELECT NON EMPTY [Product].[Product].[Product].MEMBERS ON COLUMNS, "
				+ "{[Year].&[2011], [Year].&[2012]} ON ROWS FROM [ALL] WHERE ([Measures].[Amount], [Region].[South])");
		assertEquals("Desktop Office", names(r.getAxes()[0]));
		assertEquals("2011 2012", names(r.getAxes()[1]));
		assertNull(r.getCell(new int[] { 0, 0 }));
		assertEquals(300.0, value(r, 0, 1), 1e-9);
		assertEquals(20.0, value(r, 1, 0), 1e-9);
		assertNull(r.getCell(new int[] { 1, 1 }));
	}

	/**
	 * Cells of an axis pair that is not square, tuples and repeated members in set functions.
	 */
	@Test
	public void setsAndCellsKeepTheirShape() throws Exception {
		// three columns and two rows: (0, 1) is the Quantity of East, not the Amount of South
		Result r = execute("SELECT [Region].[Region].[Region].MEMBERS ON COLUMNS, "
				+ "{[Measures].[Amount], [Measures].[Quantity]} ON ROWS FROM [ALL]");
		assertEquals(5.0, value(r, 0, 1), 1e-9);

		// the members of one tuple stay together
		r = execute("SELECT CrossJoin({([Region].[East], [Product].[Desktop]), ([Region].[North], [Product].[Laptop])}, "
				+ "{[Measures].[Amount]}) ON COLUMNS FROM [ALL]");
		assertEquals("East North", names(r.getAxes()[0]));

		r = execute("SELECT Distinct({[Region].[East], [Region].[North], [Region].[East]}) ON COLUMNS FROM [ALL]");
		assertEquals("East North", names(r.getAxes()[0]));

		// children are members as well: they join, and have children of their own
		r = execute("SELECT CrossJoin([Region].[Europe].Children, {[Measures].[Amount]}) ON COLUMNS FROM [ALL]");
		assertEquals("North South", names(r.getAxes()[0]));
		r = execute("SELECT [Region].[All regions].Children.Children ON COLUMNS FROM [ALL]");
		assertEquals("East North South", names(r.getAxes()[0]));
	}

	@Test
	public void reusedParserForgetsTheSlicer() throws Exception {
		String mdx = "SELECT {[Measures].[Amount]} ON COLUMNS FROM [ALL]";
		IOlapProcess process = new IOlapProcess(mdx);
		try {
			SelectParser parser = new SelectParser(process, model);
			parser.validateSelect(mdx + " WHERE ([Region].[South])");
			parser.validateSelect(mdx);
			assertNull(parser.createQuery().getSlicerAxis());
		} finally {
			process.setFinished();
		}
	}

	@Test
	public void unknownMemberIsRejected() throws Exception {
		try {
			execute("SELECT {[Region].&[Nowhere]} ON COLUMNS FROM [ALL]");
			fail();
		} catch (OlapException e) {
			assertEquals("Invalid key Nowhere (not found)", e.getMessage());
		}
	}
}
