package de.dorlevex.web.server.transform;

import de.dorlevex.xml.data.result.MultipleresultType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Writes a multiple-result in one output format and names the matching content type and file
 * extension.
 */
public interface Transformer {

	/**
	 * Transforms result objects and writes them to the output stream.
	 */
	void transform(MultipleresultType result, Locale locale, String folder, OutputStream out) throws IOException;

	/**
	 * @return content-type for response header
	 */
	String getContentType();

	/**
	 * The preferred file extension.
	 */
	String getExtension();

}
