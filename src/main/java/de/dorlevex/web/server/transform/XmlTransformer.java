/*
 * Writes results unchanged as XML with content type text/xml. Locale and folder are not used.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.xml.data.result.MultipleresultType;
import de.dorlevex.xml.util.XMLHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class XmlTransformer implements Transformer {

	private final static String CONTENTTYPE = "text/xml";
	private final static String EXTENSION = ".xml";

	@Override
	public String getContentType() {
		return CONTENTTYPE;
	}

	@Override
	public String getExtension() {
		return EXTENSION;
	}

	@Override
	public void transform(MultipleresultType result, Locale locale, String folder, OutputStream out)
			throws IOException {
		// Any marshalling failure is printed and rethrown as an IOException that carries only its
		// message.
		try {
			XMLHelper.marshal(result, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}
}
