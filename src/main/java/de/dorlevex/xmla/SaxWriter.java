package de.dorlevex.xmla;

public interface SaxWriter {
	public void startDocument();

	public void endDocument();

	public void startElement(String tagName);

	/**
	 * @param atts String values with even index are attribute names, odd-index values are attribute values
	 */
	public void startElement(String tagName, String[] atts);

	/**
	 * endElement takes no tag name, so elements must be closed in the reverse order they were
	 * opened.
	 */
	public void endElement();

	public void element(String tagName, String[] atts);

	public void characters(String chars);

	public void completeBeforeElement(String tagName);

	public void verbatim(String chars);

	public void flush();
}
