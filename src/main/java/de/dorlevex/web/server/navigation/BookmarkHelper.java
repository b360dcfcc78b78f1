/*
 * Converts bookmark arrays to and from a flat XML form with a "bookmarks" root and one
 * attribute-only "bookmark" element per entry. The writer and reader use the same attribute names,
 * so output from toXML can be read back by fromXML.
 */
package de.dorlevex.web.server.navigation;

import de.dorlevex.xml.data.bookmark.BookmarkType;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class BookmarkHelper {
	public static String toXML(BookmarkType[] bookmarks) throws XmlPullParserException, IllegalArgumentException, IllegalStateException,
			IOException {
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", null);
		serializer.startTag(null, "bookmarks");
		// A null array throws NullPointerException; an empty one yields just the empty root
		// element.
		for (int n = 0; n < bookmarks.length; n++) {
			serializer.startTag(null, "bookmark");
			serializer.attribute(null, "name", bookmarks[n].name);
			serializer.attribute(null, "type", bookmarks[n].type);
			serializer.attribute(null, "url", bookmarks[n].url);
			// The flag is always written as the literal "true" or "false" to match the exact
			// comparison in fromXML.
			serializer.attribute(null, "load-on-startup", bookmarks[n].loadOnStartup ? "true" : "false");
			serializer.endTag(null, "bookmark");
		}
		serializer.endTag(null, "bookmarks");
		return writer.toString();
	}

	public static BookmarkType[] fromXML(String xml) throws XmlPullParserException, IOException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(xml));
		List<BookmarkType> result = new ArrayList<BookmarkType>();
		// Every "bookmark" start tag is read, at any depth and in document order; other elements
		// and the root name are not checked.
		int tagType = parser.next();
		while (tagType != XmlPullParser.END_DOCUMENT) {
			if (tagType == XmlPullParser.START_TAG) {
				if ("bookmark".equals(parser.getName())) {
					BookmarkType bookmark = new BookmarkType();
					result.add(bookmark);
					// An attribute that is missing leaves the field null.
					bookmark.name = parser.getAttributeValue(null, "name");
					bookmark.type = parser.getAttributeValue(null, "type");
					bookmark.url = parser.getAttributeValue(null, "url");
					// Only the exact, case-sensitive string "true" sets the flag; "TRUE", "yes" or
					// a missing attribute give false.
					bookmark.loadOnStartup = "true".equals(parser.getAttributeValue(null, "load-on-startup"));
				}
			}
			tagType = parser.next();
		}
		return result.toArray(new BookmarkType[0]);
	}
}
