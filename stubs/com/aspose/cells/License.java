/* Stand-in for Aspose.Cells (com.aspose.cells), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.cells;

import java.io.InputStream;

/**
 * The stand-in is not licensed software: every licence is refused.
 */
public class License {

	public void setLicense(InputStream in) throws Exception {
		throw new IllegalStateException("Aspose.Cells stand-in: licences are not accepted");
	}
}
