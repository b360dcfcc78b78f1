/*
 * Checks the XML binding helper on two sample documents read from the classpath next to this
 * class: a model configuration and an access rule file. Each document is unmarshalled into its
 * bound types, and single values are checked through filterContent, which picks the elements of
 * one type out of a mixed content list. The objects are then marshalled back and re-read to show
 * that nothing is lost. Further tests check that copyObject gives an independent deep copy and
 * that a document with the wrong root type is refused with a JiBXException.
 */
package de.dorlevex.xml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dorlevex.xml.data.access.AccessinfoType;
import de.dorlevex.xml.data.access.DenyType;
import de.dorlevex.xml.data.access.GrantType;
import de.dorlevex.xml.data.config.ConfigurationType;
import de.dorlevex.xml.data.config.DatabaseType;
import de.dorlevex.xml.data.config.DimensionType;
import de.dorlevex.xml.data.config.ExpressionattributeType;
import de.dorlevex.xml.data.config.ExpressionkeyloaderType;
import de.dorlevex.xml.data.config.FilecacheType;
import de.dorlevex.xml.data.config.FormulaType;
import de.dorlevex.xml.data.config.IncludeType;
import de.dorlevex.xml.data.config.KeyType;
import de.dorlevex.xml.data.config.KeyattributeType;
import de.dorlevex.xml.data.config.NumberkeyloaderType;
import de.dorlevex.xml.data.config.SqlattributeType;
import de.dorlevex.xml.data.config.SqlfactmapType;
import de.dorlevex.xml.data.config.SqlkeyloaderType;
import de.dorlevex.xml.data.config.StoreType;
import de.dorlevex.xml.data.config.TimekeyloaderType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.jibx.runtime.JiBXException;
import org.junit.Test;

public class XMLHelperTest {

	@Test
	public void readsModelConfigurationAndWritesItBack() throws Exception {
		// unmarshal takes the raw bytes and the class the root element must bind to.
		ConfigurationType config = XMLHelper.unmarshal(read("sample.config"), ConfigurationType.class);
		assertEquals(600, config.getLoadTimeout());
		assertEquals(60, config.getQueryTimeout());
		assertTrue(config.isAutoStart());
		assertEquals("TRUE", config.getGlobalFilter());
		// The top-level content mixes eight elements of several types, so the checks below select
		// them by type rather than by position.
		assertEquals(8, config.getContent().size());

		DatabaseType database = XMLHelper.filterContent(config.getContent(), DatabaseType.class).get(0);
		assertEquals("jdbc:h2:mem:sales", database.getUrl());
		// Optional numeric and boolean attributes bind to wrapper types: absent ones read as null,
		// present ones as their values.
		assertEquals(Integer.valueOf(500), database.getMaxInCount());
		assertNull(database.getQueryTimeout());
		assertEquals(Boolean.FALSE, database.isLoadLinks());
		assertNull(database.isLoadTableSizes());
		// useSchema stays a string rather than a boolean.
		assertEquals("true", database.getUseSchema());
		assertTrue(database.isReadOnly());
		assertEquals(3600L, database.getMaxage());
		assertEquals("AMOUNT", database.getTables().get(0).getColumns().get(0).getName());
		assertEquals("AMOUNT > 1000", database.getAliases().get(0).getWhere());
		assertEquals("YEAR(ODATE)", database.getTableExpressions().get(0).getExpression());
		assertTrue(database.getLinks().get(0).isActive());
		assertEquals("CUSTOMERS.ID", database.getLinks().get(0).getExpressions().get(0).getTargetExpression());
		// The include's model path is kept exactly as written, relative.
		assertEquals("../common/base", XMLHelper.filterContent(config.getContent(), IncludeType.class).get(0).getModel());

		List<DimensionType> dimensions = XMLHelper.filterContent(config.getContent(), DimensionType.class);
		assertEquals(3, dimensions.size());
		// Keys and attributes sit in mixed content lists, so each level needs a cast to the type
		// expected at that position.
		KeyType amount = (KeyType) dimensions.get(0).getKey().getContent().get(0);
		assertEquals("EUR", amount.getUnit());
		KeyattributeType color = (KeyattributeType) amount.getContent().get(0);
		assertEquals("red", color.getValue());
		assertEquals("auto", color.getUnique());
		assertTrue(color.isVisible());

		DimensionType customer = dimensions.get(1);
		assertEquals("write", customer.getGrants().get(0).getAction());
		SqlkeyloaderType region = (SqlkeyloaderType) customer.getContent().get(0);
		assertEquals("extend", region.getMode());
		// A key loader's content list can hold attributes and further nested key loaders side by
		// side.
		assertEquals("false", XMLHelper.filterContent(region.getContent(), SqlattributeType.class).get(0).getUnique());
		assertEquals("insert", XMLHelper.filterContent(region.getContent(), SqlkeyloaderType.class).get(0).getMode());

		DimensionType time = dimensions.get(2);
		TimekeyloaderType years = (TimekeyloaderType) time.getContent().get(0);
		// Some properties are read as public fields rather than through getters.
		assertFalse(years.visible);
		assertEquals(Integer.valueOf(4), years.minDaysInFirstWeek);
		// Absent in the sample, so null, while minDaysInFirstWeek is present.
		assertNull(years.firstDayOfWeek);
		assertEquals("yyyy-MM", XMLHelper.filterContent(years.getContent(), TimekeyloaderType.class).get(0).getPattern());
		NumberkeyloaderType numbers = (NumberkeyloaderType) time.getContent().get(1);
		assertEquals(3, numbers.getStep());
		assertTrue(numbers.visible);
		ExpressionkeyloaderType expressions = (ExpressionkeyloaderType) time.getContent().get(2);
		assertEquals("insert_and_extend", expressions.getMode());
		assertEquals("name", ((ExpressionattributeType) expressions.getContent().get(0)).getTargetAttribute());
		// The expression keeps its quotes exactly as written.
		assertEquals("'Y'", ((ExpressionkeyloaderType) expressions.getContent().get(1)).getExpression());

		SqlfactmapType factmap = XMLHelper.filterContent(config.getContent(), SqlfactmapType.class).get(0);
		assertTrue(factmap.keepAdhocCube);
		assertTrue(factmap.isActive());
		assertEquals("Orders", factmap.description);
		assertEquals("SUM", factmap.getFacts().get(0).getAggregation());
		// A delta of 0.0 requires an exact match.
		assertEquals(0.5, factmap.getDimensions().get(0).getOmitPercentage(), 0.0);
		StoreType store = factmap.getStores().get(0);
		assertTrue(store.getStoreInMemory());
		assertEquals(120L, store.getBuildTimeout());
		assertEquals("ROLLUP", store.getDimensions().get(0).getMode());
		assertEquals("Amount", store.getFacts().get(0).getFact());
		assertEquals("true", XMLHelper.filterContent(config.getContent(), FormulaType.class).get(0).getFastCalculation());
		FilecacheType cache = XMLHelper.filterContent(config.getContent(), FilecacheType.class).get(0);
		assertFalse(cache.isActive());
		assertEquals(Integer.valueOf(60), cache.getMaxage());

		// The whole configuration is written to bytes and read back; both the object trees and
		// their serialized text must agree, so equal trees must marshal to identical text.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLHelper.marshal(config, out);
		ConfigurationType reread = XMLHelper.unmarshal(out.toByteArray(), ConfigurationType.class);
		assertBeansEqual(config, reread);
		assertEquals(XMLHelper.marshalToString(config), XMLHelper.marshalToString(reread));
	}

	@Test
	public void readsAccessRulesInFileOrder() throws Exception {
		AccessinfoType access = XMLHelper.unmarshal(read("sample.access"), AccessinfoType.class);
		// Grants and denies share one content list, which keeps the order of the file.
		assertEquals(3, access.getContent().size());
		assertEquals("users", ((GrantType) access.getContent().get(0)).getRole());
		DenyType deny = (DenyType) access.getContent().get(1);
		assertEquals("secret*", deny.getEntry());
		// The $user placeholder is stored as written, not resolved when read.
		assertEquals("$user", deny.getUser());
		assertEquals("read,write", ((GrantType) access.getContent().get(2)).getAction());
		// A round trip through text, with unmarshal also accepting a String.
		assertBeansEqual(access, XMLHelper.unmarshal(XMLHelper.marshalToString(access), AccessinfoType.class));
	}

	/** BasicFactory blanks fields of a copy to build a dimension identifier: the original must stay as it was. */
	@Test
	public void copyIsDeep() throws Exception {
		ConfigurationType config = XMLHelper.unmarshal(read("sample.config"), ConfigurationType.class);
		DimensionType customer = XMLHelper.filterContent(config.getContent(), DimensionType.class).get(1);
		// copyObject returns Object, hence the cast.
		DimensionType copy = (DimensionType) XMLHelper.copyObject(customer);
		// A distinct key object shows that nested objects are copied rather than shared.
		assertNotSame(customer.getKey(), copy.getKey());
		assertBeansEqual(customer, copy);
		// Changing the copy's grant list and visible flag must leave the source unchanged.
		copy.getGrants().clear();
		copy.setVisible(false);
		// The customer dimension in the sample holds exactly one grant.
		assertEquals(1, customer.getGrants().size());
		assertTrue(customer.isVisible());
	}

	@Test
	public void rejectsDocumentOfOtherType() throws Exception {
		try {
			// The bytes are a valid access document, so the failure can only come from its root
			// not matching the requested type.
			XMLHelper.unmarshal(read("sample.access"), ConfigurationType.class);
			fail("an <accessinfo> document was read as a configuration");
		} catch (JiBXException e) {
			// expected
		}
	}

	private static byte[] read(String name) throws Exception {
		// getResourceAsStream resolves the name against this class's package; a missing file gives
		// null, and readAllBytes then throws a NullPointerException.
		try (InputStream in = XMLHelperTest.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	/** Field-by-field comparison of two bean trees. */
	private static void assertBeansEqual(Object expected, Object actual) throws IllegalAccessException {
		if (expected == null || actual == null) {
			assertEquals(expected, actual);
			return;
		}
		// The class must match exactly, so a subclass or a different list implementation fails
		// here.
		assertEquals(expected.getClass(), actual.getClass());
		// Lists are compared item by item, after the size check.
		if (expected instanceof List) {
			List<?> e = (List<?>) expected;
			List<?> a = (List<?>) actual;
			assertEquals(e.size(), a.size());
			for (int n = 0; n < e.size(); n++)
				assertBeansEqual(e.get(n), a.get(n));
		} else if (expected.getClass().getName().startsWith("de.dorlevex.xml.data.")) {
			for (Field field : expected.getClass().getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()))
					continue;
				field.setAccessible(true);
				assertBeansEqual(field.get(expected), field.get(actual));
			}
		} else {
			// Strings, wrappers and other leaf values are compared with equals.
			assertEquals(expected, actual);
		}
	}
}
