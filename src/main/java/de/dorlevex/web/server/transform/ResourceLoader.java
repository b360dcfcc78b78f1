/*
 * Opens a resource stream by path; ImageSizeDetector closes each stream it receives.
 */
package de.dorlevex.web.server.transform;

import java.io.IOException;
import java.io.InputStream;

public interface ResourceLoader {
	InputStream load(String relativePath) throws IOException;
	
}
