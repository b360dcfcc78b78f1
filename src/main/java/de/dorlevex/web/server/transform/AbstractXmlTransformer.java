/*
 * Provides helpers that subclasses use to write XML through an MXSerializer, plus builders for
 * inline CSS style strings and an image-extension check. The serializer is stored only by init, so
 * init must run before any tag, attribute, text or entity method. Null names and null values are
 * skipped silently rather than written.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.xml.data.result.MultipleresultType;

import java.io.IOException;

import org.xmlpull.mxp1_serializer.MXSerializer;

abstract class AbstractXmlTransformer {
	/**
	 * Assigned only in init; every write method dereferences it.
	 */
	private MXSerializer serializer;

	protected void init(MXSerializer serializer,
			MultipleresultType multipleresultType) {
		this.serializer = serializer;
	}

	protected void startTag(String name) throws IOException {
		if (name != null) {
			serializer.startTag(null, name);
		}
	}

	protected void startTag(String nameSpace, String name) throws IOException {
		if (name != null) {
			serializer.startTag(nameSpace, name);
		}
	}

	protected void endTag(String name) throws IOException {
		if (name != null) {
			// Writing empty text closes the pending start tag, so the element gets a separate end
			// tag instead of the self-closing form.
			addText("");
			serializer.endTag(null, name);
		}
	}

	protected void endTag(String nameSpace, String name) throws IOException {
		if (name != null) {
			addText("");
			serializer.endTag(nameSpace, name);
		}
	}

	protected void addTag(String name, String attributeName,
			String attributeValue) throws IOException {
		addTag(name, attributeName, attributeValue, null, null, null, null);
	}

	protected void addTag(String name, String attributeName,
			String attributeValue, String attributeName2, String attributeValue2)
			throws IOException {
		addTag(name, attributeName, attributeValue, attributeName2,
				attributeValue2, null, null);
	}

	/**
	 * Writes a whole element carrying up to three attributes; any attribute whose value is null is
	 * left out, and its name is then not read.
	 */
	protected void addTag(String name, String attributeName,
			String attributeValue, String attributeName2,
			String attributeValue2, String attributeName3,
			String attributeValue3) throws IOException {
		startTag(name);
		if (attributeValue != null) {
			serializer.attribute(null, attributeName, attributeValue);
		}
		if (attributeValue2 != null) {
			serializer.attribute(null, attributeName2, attributeValue2);
		}
		if (attributeValue3 != null) {
			serializer.attribute(null, attributeName3, attributeValue3);
		}
		endTag(name);
	}

	protected void addText(String text) throws IOException {
		// add text
		if (text != null) {
			serializer.text(text);
		}
	}

	protected void addEntity(String text) throws IOException {
		serializer.entityRef(text);
	}

	protected void addAttribute(String name, String value) throws IOException {
		// Blank values such as "  " write nothing; a non-blank value is written untrimmed.
		if ((value != null) && (value.trim().length() > 0)) {
			serializer.attribute(null, name, value);
		}
	}

	protected void addAttribute(String name, String value, String defaultValue)
			throws IOException {
		// The default is used when the value is null or blank, e.g. ("align", " ", "left") writes
		// align="left".
		if ((value != null) && (value.trim().length() > 0)) {
			serializer.attribute(null, name, value);
		} else if (defaultValue != null) {
			serializer.attribute(null, name, defaultValue);
		}
	}

	protected void addAttribute(String name, Boolean value) throws IOException {
		if (value != null) {
			serializer.attribute(null, name, value.booleanValue() ? "true"
					: "false");
		}
	}

	protected void addAttribute(String name, Integer value) throws IOException {
		if (value != null) {
			serializer.attribute(null, name, Integer.toString(value.intValue()));
		}
	}

	protected String addStyle(String style, String name, String value) {
		return addStyle(style, name, value, null, false);
	}

	protected String addStyle(String style, String name, String value,
			boolean important) {
		return addStyle(style, name, value, null, important);
	}

	protected String addStyle(String style, String name, Integer value,
			String unit) {
		// A null number leaves the style string unchanged.
		if (value == null) {
			return style;
		}
		return addStyle(style, name, value.toString(), unit, false);
	}

	protected String addStyle(String style, String name, String value,
			String unit) {
		if (value == null) {
			return style;
		}
		return addStyle(style, name, value.toString(), unit, false);
	}

	protected String addStyle(String style, String name, Integer value,
			String unit, boolean important) {
		if (value == null) {
			return style;
		}
		return addStyle(style, name, value.toString(), unit, important);
	}

	/**
	 * Appends one "name: value" declaration ended by a semicolon, e.g. ("color: red;", "width",
	 * "10", "px", true) gives "color: red; width: 10px !important;". A null style starts a new
	 * string without a leading space, and a null or blank value returns the style unchanged.
	 */
	protected String addStyle(String style, String name, String value,
			String unit, boolean important) {
		if ((value == null) || (value.trim().length() == 0))
			return style;
		if (style == null)
			style = "";
		else
			style = style + " ";
		style = style + name + ": " + value;
		if (unit != null) {
			style = style + unit;
		}
		if (important) {
			style = style + " !important";
		}
		style = style + ";";
		return style;
	}

	protected static boolean isImage(String text) {
		if (text == null) {
			return false;
		}
		// Lowercasing makes the check case-insensitive, so "Photo.JPG" is true, while "a.jpeg" is
		// false because only three extensions match.
		text = text.toLowerCase();
		if (text.endsWith(".jpg")) {
			return true;
		};
		if (text.endsWith(".gif")) {
			return true;
		};		
		if (text.endsWith(".png")) {
			return true;
		};
		return false;
	}
}
