/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

import java.io.InputStream;

/**
 * The stand-in is not licensed software: every licence is refused.
 */
public class License {

	public void setLicense(InputStream in) throws Exception {
		throw new IllegalStateException("Aspose.Words stand-in: licences are not accepted");
	}
}
