/*
 * Serializes a list of named expressions to an "expressions" XML document and parses it back, with
 * one "expression" element per entry carrying the name and expression text as attributes. The
 * reader accepts any "expression" start tag anywhere in the input, in order.
 */
package de.dorlevex.web.server.navigation;

import de.dorlevex.web.client.portal.service.query.GWTExpression;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ExpressionsHelper {
	public static String toXML(List<GWTExpression> expressions) throws XmlPullParserException, IllegalArgumentException,
			IllegalStateException, IOException {
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", null);
		serializer.startTag(null, "expressions");
		// A null list throws NullPointerException; an empty list gives an empty root element.
		for (GWTExpression expression : expressions) {
			// Entries whose name or expression is null are dropped, so the parsed list can be
			// shorter than the list written.
			if (expression.name != null && expression.expression != null) {
				serializer.startTag(null, "expression");
				serializer.attribute(null, "name", expression.name);
				serializer.attribute(null, "expression", expression.expression);
				serializer.endTag(null, "expression");
			}
		}
		serializer.endTag(null, "expressions");
		return writer.toString();
	}

	public static List<GWTExpression> fromXML(String xml) throws XmlPullParserException, IOException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(xml));
		List<GWTExpression> result = new ArrayList<GWTExpression>();
		int tagType = parser.next();
		while (tagType != XmlPullParser.END_DOCUMENT) {
			if (tagType == XmlPullParser.START_TAG) {
				// The reader does not repeat the null filter: an element missing an attribute
				// still produces an entry with that field null.
				if ("expression".equals(parser.getName())) {
					GWTExpression expression = new GWTExpression();
					result.add(expression);
					expression.name = parser.getAttributeValue(null, "name");
					expression.expression = parser.getAttributeValue(null, "expression");
				}
			}
			tagType = parser.next();
		}
		// Returns a mutable ArrayList in document order; input with no matching elements gives an
		// empty list.
		return result;
	}
}
