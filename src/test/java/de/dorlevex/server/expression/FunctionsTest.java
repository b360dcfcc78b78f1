package de.dorlevex.server.expression;

import static org.junit.Assert.assertEquals;

import de.dorlevex.server.SampleData;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The key functions FIND, FAMILY and ALL, EMPTY, DEFAULTTEXT and FORECAST on the sample model.
 */
public class FunctionsTest {

	private static Model model;

	@BeforeClass
	public static void start() throws Exception {
		model = SampleData.loadSampleModel();
	}

	/** The result as texts: a key by its id, a null as null. */
	private List<String> texts(String expression) throws Exception {
		List<String> texts = new ArrayList<String>();
		for (Object value : SampleData.values(model, expression)) {
			texts.add(value instanceof Key ? ((Key) value).getId() : value == null ? null : value.toString());
		}
		return texts;
	}

	@Test
	public void keyFunctions() throws Exception {
		assertEquals(Arrays.asList("Laptop"), texts("FIND(Product, 'Laptop')"));
		assertEquals(Arrays.asList("Desktop", "Laptop"), texts("FIND(Product, '*top', TRUE)"));
		assertEquals(Arrays.asList(), texts("FIND(Product, 'Tablet')"));
		assertEquals(Arrays.asList("Hardware", "Desktop", "Laptop"), texts("FAMILY(Product:Hardware)"));
		assertEquals(Arrays.asList("All regions", "Asia", "East", "Europe", "North", "South"), texts("ALL(Region)"));
		assertEquals(Arrays.asList("All years", "2011", "2012"), texts("ALL(Year:2012)"));
		assertEquals(Arrays.asList("120.0"), texts("[Fact:Amount, FIND(Region, 'North'), Product:Desktop, Year:2012]"));
	}

	@Test
	public void emptyAndDefaultText() throws Exception {
		assertEquals(Arrays.asList("0"), texts("COUNT(EMPTY())"));
		assertEquals(Arrays.asList("1"), texts("COUNT(NULL)"));
		assertEquals(Arrays.asList("Europe", "North", "South"), texts("DEFAULTTEXT(FAMILY(Region:Europe))"));
		assertEquals(Arrays.asList("5", null), texts("DEFAULTTEXT(5 | NULL)"));
	}

	@Test
	public void forecastContinuesTheSeries() throws Exception {
		// Amount by product: Desktop 670, Laptop 600; the line through them gives 530 for Office
		assertEquals(Arrays.asList("530.0"), texts("FORECAST([Fact:Amount], Product:Desktop | Product:Laptop, Product:Office, 4)"));
	}

	@Test
	public void regressionMeasuresFromTheFirstKey() throws Exception {
		// Office has no amount in East, 50 in North, 20 in South; x counts from East, so North is x = 1
		assertEquals(Arrays.asList("50.0"), texts("REGRESSION([Fact:Amount, Product:Office], Region:East | Region:North | Region:South, Region:North, 0)"));
	}
}
