/*
 * Response contract exposing a SaxWriter for output and an error callback.
 */
package de.dorlevex.xmla;

public interface XmlaResponse {
	void error(Throwable e);

    SaxWriter getWriter();
}
