/*
 * Reads index metadata: an instance captures the attributes of the first element of an XML string
 * and, on request, the text of the first "description" element. The static helpers load a folder's
 * ".info" resource as an InfoType and hide file names starting with a dot.
 */
package de.dorlevex.web.server.navigation;

import de.dorlevex.util.file.FileUtils;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.xml.data.info.InfoType;
import de.dorlevex.xml.util.XMLHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.mxp1.MXParserNonValidating;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IndexHelper {
	private Map<String,String> _attributes = new HashMap<String,String>();
	private String _description = null;

	/**
	 * The first next() moves to the first element, so the map gets that element's attributes; if
	 * parsing fails, the Throwable is swallowed and whatever was read so far stays, which can be
	 * an empty map and a null description.
	 */
	public IndexHelper(String source, boolean loadDescription) {
		try {
			XmlPullParser parser = new MXParserNonValidating();
			parser.setInput(new StringReader(source));
			parser.next();
			for (int n = 0; n < parser.getAttributeCount(); n++) {
				_attributes.put(parser.getAttributeName(n), parser.getAttributeValue(n));
			}
			if (loadDescription) {
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					// getName is null for text events, so only elements match, ignoring case; the
					// following event's text is taken, which is null when the element is empty and
					// the next event is its end tag.
					if ("description".equalsIgnoreCase(parser.getName())) {
						parser.next();
						_description = parser.getText();
						break;
					}
				}
			}
		} catch (Throwable t) {
		}
	}
	
	public String getDescription() {
		return _description;
	}

	/**
	 * Reads only the map filled by the constructor; null means the attribute was absent or parsing
	 * stopped early.
	 */
	public String getAttribute(String attributeName) throws XmlPullParserException, IOException {
		return _attributes.get(attributeName);
	}

	public static InfoType loadIndexInfo(RepositoryService repositoryService, String folderPath) throws IOException, ClassNotFoundException {
		try {
			// For folder "/reports" this loads "/reports/.info"; a missing resource or any failure
			// while loading or unmarshalling gives null, so the declared exceptions are not seen
			// by callers.
			String path = folderPath + "/.info";
			byte[] data = repositoryService.loadResource(path);
			if (data == null) {
				return null;
			}

			// Bytes are decoded with the platform default charset.
			String indexInfoXml = new String(data);
			return XMLHelper.unmarshal(new StringReader(indexInfoXml), InfoType.class);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Null gives false, and ".info" or "a/.hidden" give false because the name starts with a dot;
	 * "a/b.xml" gives true.
	 */
	public static boolean isVisible(String path) {
		if (path == null) {
			return false;
		}
		String fileName = FileUtils.getFileName(path);
		if (fileName.startsWith(".")) {
			return false;
		}
		return true;
	}
}
