package de.dorlevex.xmla.result;

import de.dorlevex.server.IOlapException;
import de.dorlevex.xmla.SaxWriter;

import org.xml.sax.SAXException;

/**
 * Result of an MDX query execution.
 */
public interface QueryResult {
	/**
	 * All output goes through pWriter; nothing is returned to the caller.
	 */
	void unparse(SaxWriter pWriter) throws SAXException, IOlapException;
}
