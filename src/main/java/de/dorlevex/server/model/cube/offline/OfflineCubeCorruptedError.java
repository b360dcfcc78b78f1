/*
 * Signals an unusable offline cube file, for instance a missing or outdated version entry.
 */
package de.dorlevex.server.model.cube.offline;

import de.dorlevex.server.IOlapError;

class OfflineCubeCorruptedError extends IOlapError {
	
	private static final long serialVersionUID = 1L;

	protected OfflineCubeCorruptedError(String msg) {
		super(msg);

	}
}
